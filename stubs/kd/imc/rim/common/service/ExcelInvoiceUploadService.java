package kd.imc.rim.common.service;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.InputStream;
import java.net.URL;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

/**
 * Stands in for the Excel invoice import, whose checking server can't be had here: the first sheet holds a
 * header row of field names, then one invoice a row; a goodsName column gives its item.
 */
public class ExcelInvoiceUploadService {
	private static final ExcelInvoiceUploadService instance = new ExcelInvoiceUploadService();

	public static ExcelInvoiceUploadService getInstance() {
		return instance;
	}

	public JSONObject uploadExcelInvoice(String url, String fileName, Object extParam, JSONObject businessParam) throws Exception {
		JSONArray invoices = new JSONArray();
		DataFormatter formatter = new DataFormatter();
		try (InputStream in = new URL(url).openStream(); Workbook workbook = WorkbookFactory.create(in)) {
			Sheet sheet = workbook.getSheetAt(0);
			Row header = sheet.getRow(0);
			for (int r = 1; r <= sheet.getLastRowNum(); r++) {
				Row row = sheet.getRow(r);
				if (row == null) {
					continue;
				}
				JSONObject invoice = new JSONObject();
				for (Cell cell : row) {
					invoice.put(formatter.formatCellValue(header.getCell(cell.getColumnIndex())), formatter.formatCellValue(cell));
				}
				if (invoice.containsKey("goodsName")) {
					JSONObject item = new JSONObject();
					item.put("goodsName", invoice.remove("goodsName"));
					invoice.put("items", new JSONArray().fluentAdd(item));
				}
				invoices.add(invoice);
			}
		}
		return RecognitionCheckService.checkAndSave(invoices, businessParam);
	}
}
