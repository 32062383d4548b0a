/*
 * Merges recognized invoices and attachments into one cached JSON object per page, guarded by a
 * named lock, and reports duplicates.
 */
package kd.imc.rim.common.invoice.fpzs;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Map;
import java.util.Optional;

import kd.bos.dlock.DLock;
import kd.imc.rim.common.utils.CacheHelper;

import org.apache.commons.lang3.tuple.Pair;

public class FpzsMainService {
	/**
	 * Adds the invoices (by invoiceCode + invoiceNo) and attachments (by fileName) to the page's list, and
	 * tells whether any of them was already there.
	 */
	public static Pair<JSONObject, Boolean> cacheInvoiceList(String pageId, Map<String, Object> customParam,
															 JSONArray invoices, JSONArray attach) {
		String cacheKey = "fpzs_invoice_list_" + pageId;
		try (DLock lock = DLock.create("lock_" + cacheKey, "发票助手列表锁")) {
			// Waits in 100 ms tries, with no limit, so the read, merge and write below run for one
			// caller of a page at a time.
			while (!lock.tryLock(100L)) {
			}
			try {
				JSONObject list = Optional.ofNullable(JSON.parseObject(CacheHelper.get(cacheKey))).orElseGet(JSONObject::new);
				boolean repeat = false;
				for (int i = 0; invoices != null && i < invoices.size(); i++) {
					JSONObject invoice = invoices.getJSONObject(i);
					// put returns the old value, so a key seen before, such as code C with number
					// T1 from a second file, sets repeat and the newer entry replaces it.
					repeat |= list.put(invoice.getString("invoiceCode") + invoice.getString("invoiceNo"), invoice) != null;
				}
				for (int i = 0; attach != null && i < attach.size(); i++) {
					JSONObject file = attach.getJSONObject(i);
					repeat |= list.put(file.getString("fileName"), file) != null;
				}
				CacheHelper.put(cacheKey, list.toJSONString(), 1800);
				return Pair.of(list, repeat);
			} finally {
				lock.unlock();
			}
		}
	}
}
