package kd.bos.dataentity.entity;

import java.util.HashMap;

/**
 * Stands in for the platform's DynamicObject: a row of named values that knows its entity's name.
 */
public class DynamicObject extends HashMap<String, Object> {
	private static final long serialVersionUID = 1L;
	private final String entityName;

	public DynamicObject(String entityName) {
		this.entityName = entityName;
	}

	public String getEntityName() {
		return entityName;
	}

	public String getString(String name) {
		Object value = get(name);
		return value == null ? null : value.toString();
	}

	public void set(String name, Object value) {
		put(name, value);
	}

	public DynamicObjectCollection getDynamicObjectCollection(String name) {
		return (DynamicObjectCollection) computeIfAbsent(name, k -> new DynamicObjectCollection());
	}

	/**
	 * A copy that shares no collection with this row, as a database hands out.
	 */
	@Override
	public DynamicObject clone() {
		DynamicObject copy = (DynamicObject) super.clone();
		copy.replaceAll((name, value) -> {
			if (!(value instanceof DynamicObjectCollection)) {
				return value;
			}
			DynamicObjectCollection rows = new DynamicObjectCollection();
			for (DynamicObject row : (DynamicObjectCollection) value) {
				rows.add(row.clone());
			}
			return rows;
		});
		return copy;
	}
}
