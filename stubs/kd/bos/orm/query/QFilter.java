package kd.bos.orm.query;

/**
 * Stands in for the platform's QFilter: a condition on one property; only "=" is used.
 */
public class QFilter {
	private final String property;
	private final Object value;

	public QFilter(String property, String cp, Object value) {
		this.property = property;
		this.value = value;
	}

	public String getProperty() {
		return property;
	}

	public Object getValue() {
		return value;
	}
}
