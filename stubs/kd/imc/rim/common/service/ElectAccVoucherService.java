package kd.imc.rim.common.service;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.InputStream;
import java.net.URL;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import kd.imc.rim.common.utils.FileUtils;

/**
 * Stands in for the accounting voucher service, whose parsing server can't be had here: a .zip or .ofd
 * holding .xbrl entries is a voucher, attached by the names of those entries.
 */
public class ElectAccVoucherService {
	public JSONObject dealVoucher(String url, String fileName, Long orgId, JSONObject businessParam, Object extParam) throws Exception {
		JSONArray attach = new JSONArray();
		if (FileUtils.checkFileType(fileName, "zip", "ofd")) {
			try (InputStream in = new URL(url).openStream(); ZipInputStream zip = new ZipInputStream(in)) {
				for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
					if (FileUtils.checkFileType(entry.getName(), "xbrl")) {
						JSONObject file = new JSONObject();
						file.put("fileName", entry.getName());
						attach.add(file);
					}
				}
			}
		}
		if (attach.isEmpty()) {
			return RecognitionCheckService.fail("不是电子会计凭证");
		}
		JSONObject result = RecognitionCheckService.success();
		result.put("attach", attach);
		return result;
	}
}
