/*
 * Parses the value's trimmed text.
 */
package kd.imc.rim.common.utils;

import java.math.BigDecimal;

public class BigDecimalUtil {
	/**
	 * null, blank or unparseable gives ZERO.
	 */
	public static BigDecimal transDecimal(Object value) {
		try {
			// null turns into the text "null" and lands in the catch.
			return new BigDecimal(String.valueOf(value).trim());
		} catch (NumberFormatException e) {
			return BigDecimal.ZERO;
		}
	}
}
