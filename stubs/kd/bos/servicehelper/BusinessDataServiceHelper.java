package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

/**
 * Stands in for the platform's data service: tables in memory, by entity name.
 */
public class BusinessDataServiceHelper {
	public static final Map<String, List<DynamicObject>> TABLES = new HashMap<>();

	/**
	 * Ignores fields, returning every property; the platform loads only the named ones.
	 */
	public static DynamicObject loadSingle(String entity, String fields, QFilter[] filters) {
		synchronized (TABLES) {
			rows:
			for (DynamicObject row : TABLES.getOrDefault(entity, new ArrayList<>())) {
				for (QFilter filter : filters) {
					if (!Objects.equals(row.get(filter.getProperty()), filter.getValue())) {
						continue rows;
					}
				}
				return row.clone();
			}
			return null;
		}
	}
}
