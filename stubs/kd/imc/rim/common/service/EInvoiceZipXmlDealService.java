package kd.imc.rim.common.service;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.FilterInputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import kd.imc.rim.common.utils.FileUtils;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Stands in for the e-invoice XML service, whose checking server can't be had here: an .xml file, or each
 * .xml entry of a .zip, is one invoice whose child elements carry its fields.
 */
public class EInvoiceZipXmlDealService {
	public static JSONObject analysisAndCheckSave(String url, String fileName, Long orgId, JSONObject businessParam, Object extParam) throws Exception {
		DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
		JSONArray invoices = new JSONArray();
		try (InputStream in = new URL(url).openStream()) {
			if (FileUtils.checkFileType(fileName, "xml")) {
				invoices.add(toJson(builder.parse(in).getDocumentElement()));
			} else {
				ZipInputStream zip = new ZipInputStream(in);
				for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
					if (FileUtils.checkFileType(entry.getName(), "xml")) {
						// the parser closes what it reads, so the entry is handed on behind a stream that stays open
						invoices.add(toJson(builder.parse(new FilterInputStream(zip) {
							@Override
							public void close() {
							}
						}).getDocumentElement()));
					}
				}
			}
		}
		return RecognitionCheckService.checkAndSave(invoices, businessParam);
	}

	private static JSONObject toJson(Element element) {
		JSONObject json = new JSONObject();
		NodeList children = element.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			Node child = children.item(i);
			if (!(child instanceof Element)) {
				continue;
			}
			if ("items".equals(child.getNodeName())) {
				JSONArray items = new JSONArray();
				NodeList itemNodes = ((Element) child).getElementsByTagName("item");
				for (int j = 0; j < itemNodes.getLength(); j++) {
					items.add(toJson((Element) itemNodes.item(j)));
				}
				json.put("items", items);
			} else {
				json.put(child.getNodeName(), child.getTextContent().trim());
			}
		}
		return json;
	}
}
