package kd.imc.rim.common.utils;

import kd.imc.rim.common.invoice.recognition.impl.RecognitionCheckTask;

public class CommonUtils {
	/**
	 * Pops up to max page ids and removes the status list of each page whose counter is gone.
	 */
	public static void deleteCache(int max) {
		String pageId;
		for (int i = 0; i < max && (pageId = CacheHelper.rpop("rim_cache_list_keys")) != null; i++) {
			if (CacheHelper.get(RecognitionCheckTask.COUNT + pageId) == null) {
				CacheHelper.remove("listscaner_" + pageId);
			}
		}
	}
}
