/*
 * Holds the codes 1 to 9, and needClassOfInvoice scans them for a match.
 */
package kd.imc.rim.common.constant;

/**
 * Input invoice types whose invoices are classified after recognition.
 */
public enum InputInvoiceTypeEnum {
	ORDINARY_ELECTRON(1L), SPECIAL_ELECTRON(2L), ORDINARY_PAPER(3L), SPECIAL_PAPER(4L), TOLL_ELECTRON(5L),
	GENERAL_ELECTRON(6L), ELECTRIC_ORDINARY(7L), ELECTRIC_SPECIAL(8L), FINANCIAL_INVOICE(9L);

	private final Long code;

	InputInvoiceTypeEnum(Long code) {
		this.code = code;
	}

	public Long getCode() {
		return code;
	}

	public static boolean needClassOfInvoice(Long code) {
		for (InputInvoiceTypeEnum type : values()) {
			// Comparing from the constant's side means a null code gives false, as does an unknown
			// one such as 99.
			if (type.code.equals(code)) {
				return true;
			}
		}
		return false;
	}
}
