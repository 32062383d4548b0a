package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

import static kd.bos.servicehelper.BusinessDataServiceHelper.TABLES;

/**
 * Stands in for the platform's save service: stores a copy of each row; a row with no id gets the next id.
 */
public class SaveServiceHelper {
	public static void save(DynamicObject[] rows) {
		synchronized (TABLES) {
			for (DynamicObject row : rows) {
				List<DynamicObject> table = TABLES.computeIfAbsent(row.getEntityName(), k -> new ArrayList<>());
				if (row.get("id") == null) {
					row.set("id", table.size() + 1L);
					table.add(row.clone());
				} else {
					table.replaceAll(saved -> saved.get("id").equals(row.get("id")) ? row.clone() : saved);
				}
			}
		}
	}
}
