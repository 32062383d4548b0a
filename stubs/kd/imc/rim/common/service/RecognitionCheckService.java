package kd.imc.rim.common.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;

import java.io.InputStream;
import java.net.URL;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Stands in for the recognition and checking servers, which can't be had here: the file's text is the
 * recognized invoice, or an array of them, as JSON.
 */
public class RecognitionCheckService {
	private static final RecognitionCheckService instance = new RecognitionCheckService();

	public static RecognitionCheckService getInstance() {
		return instance;
	}

	public JSONObject recognitionCheckInvoice(String url, String fileName, Object extParam, JSONObject businessParam) throws Exception {
		Object parsed = null;
		try (InputStream in = new URL(url).openStream()) {
			parsed = JSON.parseObject(in, Object.class);
		} catch (JSONException e) {
		}
		JSONArray invoices = new JSONArray();
		if (parsed instanceof JSONArray) {
			invoices = (JSONArray) parsed;
		} else if (parsed instanceof JSONObject) {
			invoices.add(parsed);
		}
		return checkAndSave(invoices, businessParam);
	}

	/**
	 * The check-and-save step: an invoice without invoiceNo goes to failData, each other one is saved as a
	 * rim_invoice row and gets its id as mainId.
	 */
	static JSONObject checkAndSave(JSONArray invoices, JSONObject businessParam) {
		if (invoices.isEmpty()) {
			return fail("未识别到发票");
		}
		JSONArray data = new JSONArray();
		JSONArray failData = new JSONArray();
		for (int i = 0; i < invoices.size(); i++) {
			JSONObject invoice = invoices.getJSONObject(i);
			if (StringUtils.isEmpty(invoice.getString("invoiceNo"))) {
				failData.add(invoice);
				continue;
			}
			DynamicObject row = new DynamicObject("rim_invoice");
			row.set("invoiceno", invoice.getString("invoiceNo"));
			row.set("rim_user", businessParam == null ? null : businessParam.get("rim_user"));
			SaveServiceHelper.save(new DynamicObject[]{row});
			invoice.put("mainId", row.get("id"));
			data.add(invoice);
		}
		JSONObject result = success();
		result.put("data", data);
		if (!failData.isEmpty()) {
			result.put("failData", failData);
		}
		return result;
	}

	static JSONObject success() {
		JSONObject result = new JSONObject();
		result.put("errcode", "0000");
		return result;
	}

	static JSONObject fail(String description) {
		JSONObject result = new JSONObject();
		result.put("errcode", "9999");
		result.put("description", description);
		return result;
	}
}
