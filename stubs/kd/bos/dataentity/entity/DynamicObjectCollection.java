package kd.bos.dataentity.entity;

import java.util.ArrayList;

/**
 * Stands in for the platform's DynamicObjectCollection: the rows of an entry.
 */
public class DynamicObjectCollection extends ArrayList<DynamicObject> {
	private static final long serialVersionUID = 1L;

	public DynamicObject addNew() {
		DynamicObject row = new DynamicObject(null);
		add(row);
		return row;
	}
}
