/*
 * Drives RecognitionCheckTask against in-memory services: routing of file kinds, the fpzs list and
 * repeat flag, classification into ext_info and mul_class, and the page status cache with its
 * cleanup. Fixtures go to a temporary folder and reach tasks as file URLs.
 */
package kd.imc.rim.common.invoice.recognition.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.invoice.fpzs.FpzsMainService;
import kd.imc.rim.common.utils.CacheHelper;
import kd.imc.rim.common.utils.CommonUtils;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.*;

public class RecognitionCheckTaskTest {
	/**
	 * A JSON invoice of type 1 with code C and number T1 whose goods name holds 电信服务.
	 */
	private static final String TEL = "{\"invoiceType\":1,\"invoiceCode\":\"C\",\"invoiceNo\":\"T1\",\"items\":[{\"goodsName\":\"*电信服务*话费\"}]}";
	/**
	 * User 7 is what the json route's saved row is expected to carry in rim_user.
	 */
	private final RequestContext ctx = RequestContext.copyAndSet(new RequestContext(1L, 7L));
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void routesOfCall() throws Exception {
		// The fixtures are plain JSON, a zip of two XML invoices, a zip whose .xbrl entry makes it
		// a voucher, JSON text under a .zip name, a file never created, and an Excel sheet.
		File json = file("a.json", TEL);
		File xmlZip = zip("b.zip", "1.xml", xml("X1", "保教费"), "2.xml", xml("X2", "餐费"));
		File voucher = zip("c.zip", "v.xbrl", "<xbrl/>", "3.xml", xml("V1", "餐费"));
		File neither = file("d.zip", TEL);
		File missing = new File(folder.getRoot(), "e.json");
		File xlsx = folder.newFile("f.xlsx");
		try (XSSFWorkbook workbook = new XSSFWorkbook(); FileOutputStream out = new FileOutputStream(xlsx)) {
			Sheet sheet = workbook.createSheet();
			String[][] cells = {{"invoiceType", "invoiceNo", "goodsName"}, {"3", "S1", "保教费"}, {"3", "S2", "餐费"}};
			for (int r = 0; r < cells.length; r++) {
				Row row = sheet.createRow(r);
				for (int c = 0; c < 3; c++) {
					row.createCell(c).setCellValue(cells[r][c]);
				}
			}
			workbook.write(out);
		}
		// call() runs on this thread, so each file's status and result are cached before the
		// asserts read them.
		for (File file : new File[]{json, xmlZip, neither, missing, xlsx}) {
			task("upload", "routes", file).call();
		}
		JSONObject voucherResult = task("upload", "routes", voucher).call();
		// An empty URL makes call() return null, and the count of six below, one per file with a
		// URL, shows it records no status.
		assertNull(new RecognitionCheckTask(ctx, "upload", "routes", new JSONObject(), null, "", "g.json").call());

		JSONObject statuses = RecognitionCheckTask.queryCacheFile("routes");
		assertEquals(6, statuses.size());
		assertEquals("fail", statuses.get(url(neither)));
		assertEquals("fail", statuses.get(url(missing)));
		assertEquals("success", statuses.get(url(voucher)));
		JSONObject causes = RecognitionCheckTask.queryCacheCause("routes");
		// JSON bytes under a .zip name end in 未识别到发票, while the file never created ends in 程序错误.
		assertEquals("未识别到发票", causes.get(url(neither)));
		assertEquals("程序错误", causes.get(url(missing)));

		JSONArray invoices = RecognitionCheckTask.queryCacheFileResult(url(json));
		DynamicObject row = row("id", invoices.getJSONObject(0).getLong("mainId"));
		// TEL, type 1 with 电信服务, is expected as class 9, and rim_user comes from the context's
		// user 7.
		assertEquals("{\"sys_mulclass\":\"9\"}", row.getString("ext_info"));
		assertEquals("7", row.getString("rim_user"));
		assertEquals(2, RecognitionCheckTask.queryCacheFileResult(url(xmlZip)).size());
		// X1 from XML and S1 from Excel both carry 保教费 and are expected as class 11.
		assertEquals("{\"sys_mulclass\":\"11\"}", row("invoiceno", "X1").getString("ext_info"));
		assertEquals(2, RecognitionCheckTask.queryCacheFileResult(url(xlsx)).size());
		assertEquals("{\"sys_mulclass\":\"11\"}", row("invoiceno", "S1").getString("ext_info"));
		// The voucher succeeds with its .xbrl entry as attachment and caches no invoices, and its
		// XML invoice V1 is never saved.
		assertEquals("v.xbrl", voucherResult.getJSONArray("attach").getJSONObject(0).getString("fileName"));
		assertTrue(RecognitionCheckTask.queryCacheFileResult(url(voucher)).isEmpty());
		assertNull(row("invoiceno", "V1"));
	}

	@Test
	public void fpzsCachesListAndFlagsRepeat() throws Exception {
		task("fpzs", "fpzs", file("a.json", TEL)).call();
		assertNull(CacheHelper.get("fpzs" + "scannerProcessRepeat"));
		ExecutorService pool = Executors.newFixedThreadPool(2);
		// b.json repeats C plus T1 from a.json, so merging it flags a repeat, while v.xbrl is a
		// new key. Two threads let the lock be contended.
		pool.submit(task("fpzs", "fpzs", file("b.json", TEL)));
		pool.submit(task("fpzs", "fpzs", zip("c.zip", "v.xbrl", "<xbrl/>")));
		pool.shutdown();
		pool.awaitTermination(10, TimeUnit.SECONDS);
		assertEquals("true", CacheHelper.get("fpzs" + "scannerProcessRepeat"));
		// Null arrays read the list back: keys CT1 and v.xbrl make two.
		assertEquals(2, FpzsMainService.cacheInvoiceList("fpzs", null, null, null).getLeft().size());
		// For fpzs the per-file result is expected empty, the invoices having gone to the page
		// list.
		assertTrue(RecognitionCheckTask.queryCacheFileResult(url(new File(folder.getRoot(), "a.json"))).isEmpty());
	}

	@Test
	public void classOfInvoice() {
		JSONArray invoices = new JSONArray();
		invoices.add(invoice(1, null, "电信服务"));
		invoices.add(invoice(3, null, "保教费"));
		invoices.add(invoice(9, "某某幼儿园", "餐费"));
		invoices.add(invoice(7, null, "保教费", "互联网接入服务"));
		invoices.add(invoice(99, null, "电信服务"));
		// kept already has class 5 saved, and the test expects that entry untouched with no 9
		// added.
		JSONObject kept = invoice(1, null, "电信服务");
		DynamicObject keptRow = row("id", kept.getLong("mainId"));
		keptRow.getDynamicObjectCollection("mul_class").addNew().set("fbasedataid_id", "5");
		// loadSingle hands back a copy, so the new entry persists only through save.
		SaveServiceHelper.save(new DynamicObject[]{keptRow});
		invoices.add(kept);
		RecognitionCheckTask.classOfInvoice(invoices);

		// Expected by index: type 1 with 电信服务 gives 9, type 3 with 保教费 gives 11, type 9 from 某某幼儿园
		// with 餐费 gives 11, and type 7 with both goods gives "11,9". Type 99, outside
		// InputInvoiceTypeEnum, gives no ext_info.
		String[] classes = {"9", "11", "11", "11,9", null};
		for (int i = 0; i < classes.length; i++) {
			String extInfo = row("id", invoices.getJSONObject(i).getLong("mainId")).getString("ext_info");
			assertEquals(classes[i], extInfo == null ? null : JSONObject.parseObject(extInfo).getString("sys_mulclass"));
		}
		// The first invoice had no class entry and is expected to gain one holding 9.
		assertEquals("9", row("id", invoices.getJSONObject(0).getLong("mainId")).getDynamicObjectCollection("mul_class").get(0).getString("fbasedataid_id"));
		assertEquals("5", row("id", kept.getLong("mainId")).getDynamicObjectCollection("mul_class").get(0).getString("fbasedataid_id"));
		assertEquals(1, row("id", kept.getLong("mainId")).getDynamicObjectCollection("mul_class").size());
	}

	@Test
	public void progressMergesCountsAndClears() {
		for (String url : new String[]{"u1", "u2", "u3"}) {
			RecognitionCheckTask.saveCacheFile("progress", url, RecognitionCheckTask.waiting);
		}
		// A later save for the same URL replaces its status, so u1 ends as success among three
		// keys.
		RecognitionCheckTask.saveCacheFile("progress", "u1", RecognitionCheckTask.fail);
		RecognitionCheckTask.saveCacheFile("progress", "u1", RecognitionCheckTask.success);
		JSONObject statuses = RecognitionCheckTask.queryCacheFile("progress");
		assertEquals(3, statuses.size());
		assertEquals("success", statuses.remove("u1"));
		assertEquals(2, statuses.values().stream().filter(RecognitionCheckTask.waiting::equals).count());

		RecognitionCheckTask.clearCacheFile("progress");
		assertTrue(RecognitionCheckTask.queryCacheFile("progress").isEmpty());

		// deleteCache drops a page's status list only when its counter is absent. The test expects
		// a page that saw waiting to keep one, and a page that saw only success to have none.
		RecognitionCheckTask.saveCacheFile("live", "u1", RecognitionCheckTask.waiting);
		RecognitionCheckTask.saveCacheFile("live", "u1", RecognitionCheckTask.success);
		RecognitionCheckTask.saveCacheFile("gone", "u1", RecognitionCheckTask.success);
		CommonUtils.deleteCache(1000);
		assertNotNull(CacheHelper.rpop("listscaner_live"));
		assertNull(CacheHelper.rpop("listscaner_gone"));
	}

	private RecognitionCheckTask task(String source, String pageId, File file) {
		return new RecognitionCheckTask(ctx, source, pageId, new JSONObject(), null, url(file), file.getName());
	}

	/**
	 * The file URI is both what the task reads and the key its status and result are cached under.
	 */
	private static String url(File file) {
		return file.toURI().toString();
	}

	/**
	 * One type-3 invoice with a single item, in the child-element form the XML reader expects.
	 */
	private static String xml(String invoiceNo, String goodsName) {
		return "<invoice><invoiceType>3</invoiceType><invoiceNo>" + invoiceNo + "</invoiceNo><items><item><goodsName>"
				+ goodsName + "</goodsName></item></items></invoice>";
	}

	private File file(String name, String text) throws Exception {
		File file = folder.newFile(name);
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return file;
	}

	private File zip(String name, String... entries) throws Exception {
		File file = folder.newFile(name);
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
			for (int i = 0; i < entries.length; i += 2) {
				out.putNextEntry(new ZipEntry(entries[i]));
				out.write(entries[i + 1].getBytes(StandardCharsets.UTF_8));
			}
		}
		return file;
	}

	/**
	 * A saved rim_invoice row and the invoice recognized for it.
	 */
	private static JSONObject invoice(long type, String issuer, String... goodsNames) {
		DynamicObject row = new DynamicObject("rim_invoice");
		SaveServiceHelper.save(new DynamicObject[]{row});
		JSONObject invoice = new JSONObject();
		invoice.put("invoiceType", type);
		invoice.put("invoicingPartyName", issuer);
		invoice.put("mainId", row.get("id"));
		JSONArray items = new JSONArray();
		for (String goodsName : goodsNames) {
			items.add(new JSONObject().fluentPut("goodsName", goodsName));
		}
		invoice.put("items", items);
		return invoice;
	}

	private static DynamicObject row(String property, Object value) {
		return BusinessDataServiceHelper.loadSingle("rim_invoice", "id, mul_class, ext_info", new QFilter[]{new QFilter(property, "=", value)});
	}
}
