/*
 * Runs recognition for each file named after the source, one task per file on a four-thread pool,
 * all under a page id built from the current time. It then polls the page's cached status map
 * every half second until no entry is still waiting, and prints the statuses and causes. For
 * source fpzs it prints the page's repeat flag. For any other source it prints each file's
 * recognized invoices and reloads each saved rim_invoice row by its mainId. The page's cached
 * statuses are cleared last.
 */
package kd.imc.rim.common.invoice.recognition.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.rim.common.utils.CacheHelper;

/**
 * Plays the upload page and the platform's pool: args are a source ("fpzs" or any other word) and the files.
 */
public class UploadPage {
	public static void main(String[] args) throws Exception {
		RequestContext ctx = RequestContext.copyAndSet(new RequestContext(1L, 1001L));
		String source = args[0];
		String pageId = "page" + System.currentTimeMillis();
		List<String> urls = new ArrayList<>();
		ExecutorService pool = Executors.newFixedThreadPool(4);
		for (int i = 1; i < args.length; i++) {
			File file = new File(args[i]);
			String url = file.toURI().toString();
			urls.add(url);
			pool.submit(new RecognitionCheckTask(ctx, source, pageId, new JSONObject(), null, url, file.getName()));
		}
		// shutdown stops new work without waiting for the tasks, so completion is judged from the
		// cache below.
		pool.shutdown();
		JSONObject statuses;
		while ((statuses = RecognitionCheckTask.queryCacheFile(pageId)).containsValue(RecognitionCheckTask.waiting)) {
			Thread.sleep(500);
		}
		System.out.println("status: " + statuses);
		System.out.println("cause: " + RecognitionCheckTask.queryCacheCause(pageId));
		if ("fpzs".equals(source)) {
			System.out.println("repeat: " + Boolean.parseBoolean(CacheHelper.get(pageId + "scannerProcessRepeat")));
		} else {
			for (String url : urls) {
				JSONArray invoices = RecognitionCheckTask.queryCacheFileResult(url);
				System.out.println(url + ": " + invoices);
				for (int i = 0; i < invoices.size(); i++) {
					Long mainId = invoices.getJSONObject(i).getLong("mainId");
					DynamicObject row = BusinessDataServiceHelper.loadSingle("rim_invoice", "ext_info, rim_user", new QFilter[]{new QFilter("id", "=", mainId)});
					System.out.println("  rim_invoice " + mainId + ": ext_info=" + row.getString("ext_info") + ", rim_user=" + row.getString("rim_user"));
				}
			}
		}
		RecognitionCheckTask.clearCacheFile(pageId);
	}
}
