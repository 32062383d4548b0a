/*
 * Each public method is synchronized on the class, so steps such as inc's read and write are
 * atomic. An expired entry is removed lazily when it is read.
 */
package kd.imc.rim.common.utils;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

/**
 * The cache shared by the tasks and the page: values with expiry, counters and lists, within one process.
 */
public class CacheHelper {
	private static final Map<String, Object> values = new HashMap<>();
	private static final Map<String, Long> expiries = new HashMap<>();

	public static synchronized void put(String key, String value, int seconds) {
		values.put(key, value);
		// The long 1000L keeps large TTLs from overflowing int.
		expiries.put(key, System.currentTimeMillis() + seconds * 1000L);
	}

	public static synchronized String get(String key) {
		Object value = live(key);
		return value == null ? null : value.toString();
	}

	public static synchronized void remove(String key) {
		values.remove(key);
		expiries.remove(key);
	}

	public static synchronized void inc(String key, int seconds) {
		String count = get(key);
		// A missing or expired count restarts at 1, and each increment renews the TTL.
		put(key, String.valueOf(count == null ? 1 : Long.parseLong(count) + 1), seconds);
	}

	/**
	 * Lists get no expiry. lpush adds at the front and rpop takes from the back, so values come
	 * out first in, first out.
	 */
	@SuppressWarnings("unchecked")
	public static synchronized void lpush(String key, String value) {
		((LinkedList<String>) values.computeIfAbsent(key, k -> new LinkedList<String>())).addFirst(value);
	}

	@SuppressWarnings("unchecked")
	public static synchronized String rpop(String key) {
		LinkedList<String> list = (LinkedList<String>) live(key);
		return list == null ? null : list.pollLast();
	}

	private static Object live(String key) {
		Long expiry = expiries.get(key);
		if (expiry != null && expiry < System.currentTimeMillis()) {
			remove(key);
		}
		return values.get(key);
	}
}
