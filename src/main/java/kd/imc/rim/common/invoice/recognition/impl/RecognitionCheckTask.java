/*
 * Runs recognition and checking for one uploaded file as a Callable task, and records per-page
 * progress in a shared cache that a polling page reads. The constructor increments a per-page
 * pending counter. call() sends the file through voucher handling, zip/xml e-invoice parsing,
 * Excel import or generic recognition as the file type and earlier errcode allow, then classifies
 * the returned invoices and pushes a success or fail marker for the url onto a per-page list.
 * queryCacheFile drains that list under a distributed lock into one per-page map and pads it with
 * waiting entries until the counter is matched, while failure reasons go to a separate per-page
 * map.
 */
package kd.imc.rim.common.invoice.recognition.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.Callable;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dlock.DLock;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.invoice.fpzs.FpzsMainService;
import kd.imc.rim.common.service.EInvoiceZipXmlDealService;
import kd.imc.rim.common.service.ElectAccVoucherService;
import kd.imc.rim.common.service.ExcelInvoiceUploadService;
import kd.imc.rim.common.service.RecognitionCheckService;
import kd.imc.rim.common.utils.BigDecimalUtil;
import kd.imc.rim.common.utils.CacheHelper;
import kd.imc.rim.common.utils.CommonUtils;
import kd.imc.rim.common.utils.FileUtils;
import kd.imc.rim.common.utils.MD5;
import kd.imc.rim.common.utils.RimConfigUtils;

import org.apache.commons.lang3.tuple.Pair;

public class RecognitionCheckTask implements Callable<JSONObject> {
	private static Log logger = LogFactory.getLog(RecognitionCheckTask.class);
	/**
	 * Lifetime passed to CacheHelper.put for results, causes and flags; the pending counter uses
	 * its own configured lifetime instead.
	 */
	private static int cache_time_out = 1800;
	private JSONObject businessParam;
	private Map<String, Object> customParam;
	private String url;
	private String fileName;
	private String pageId;
	private String source;
	private RequestContext ctx;

	/**
	 * Status values stored per url; waiting only bumps the counter and is never pushed to the
	 * list, so it appears in query results only as padding.
	 */
	public static final String waiting = "waiting";
	public static final String success = "success";
	public static final String fail = "fail";

	public static final String COUNT = "recogintion_count";

	public RecognitionCheckTask(RequestContext ctx, String source, String pageId, JSONObject businessParam,
								Map<String, Object> customParam, String url, String fileName) {
		// Runs before the fields are set, using the parameters directly, so the counter rises when
		// the task is built, not when it runs; an empty url counts nothing.
		saveCacheFile(pageId, url, waiting);
		this.ctx = ctx;
		this.pageId = pageId;
		this.businessParam = businessParam;
		this.url = url;
		this.source = source;
		this.fileName = fileName;
		this.customParam = customParam;

	}

	@Override
	public JSONObject call() throws Exception {
		logger.info("begin RecognitionCheckTask :{},{}", url, fileName);
		try {
			// Puts the submitter's context on the executing thread so RequestContext.get() below
			// yields its org and user.
			RequestContext.copyAndSet(ctx);
			// Returns null without pushing any status; the constructor also counted nothing for an
			// empty url, so the page's totals stay consistent.
			if (StringUtils.isEmpty(url)) {
				return null;
			}
			JSONObject invoiceResult = new JSONObject();
			Long orgId = RequestContext.get().getOrgId();

			// An orgId in customParam overrides the context org; parse errors are swallowed and
			// values of zero or less keep the context org.
			if (customParam != null) {
				try {
					long org = BigDecimalUtil.transDecimal(customParam.get("orgId")).longValue();
					if (org > 0) {
						orgId = org;
					}
				} catch (Exception e) {
				}
			}
			if (businessParam != null) {
				long rim_user = BigDecimalUtil.transDecimal(businessParam.get("rim_user")).longValue();
				if (rim_user < 1) {
					businessParam.put("rim_user", RequestContext.get().getCurrUserId());
				}
			}
			// Only zip, ofd and pdf reach the voucher service; for other types invoiceResult stays
			// an empty object whose errcode is null.
			boolean isNeedDeal = FileUtils.checkFileType(fileName, "zip", "ofd", "pdf");
			//验证是否需要交给ofd处理
			if (isNeedDeal) {
				ElectAccVoucherService electAccVoucherService = new ElectAccVoucherService();
				invoiceResult = electAccVoucherService.dealVoucher(url, fileName, orgId, businessParam, null);
			}
			boolean isZipXmlEI = FileUtils.checkFileType(fileName, "zip", "xml");
			// Zip and xml are retried as e-invoice packages unless the voucher step already
			// returned "0000"; an xml file always arrives here because it skipped the voucher
			// step.
			if (isZipXmlEI && !"0000".equals(invoiceResult.getString("errcode"))) {
				invoiceResult = EInvoiceZipXmlDealService.analysisAndCheckSave(url, fileName, orgId, businessParam, null);
			}

			//验证是否已经做过处理
			String errCode = invoiceResult.getString("errcode");
			// A zip file never reaches Excel import or generic recognition: if both earlier steps
			// missed "0000", the last result is judged as it is.
			boolean needRecognition = (StringUtils.isEmpty(errCode) || !errCode.equals("0000"));
			boolean isZip = FileUtils.checkFileType(fileName, "zip");
			if (needRecognition && !isZip) {
				if (FileUtils.isExcel(fileName)) {
					invoiceResult = ExcelInvoiceUploadService.getInstance().uploadExcelInvoice(url, fileName, null, businessParam);
				} else {
					logger.info("RecognitionCheckTask识别url:{}{}", fileName, url);
					invoiceResult = RecognitionCheckService.getInstance().recognitionCheckInvoice(url, fileName, null, businessParam);
				}
			}
			logger.info("发票助手本地上传最终数据返回：{}-{}", pageId, invoiceResult);
			// On success, data is classified first, so the class is written to the invoice records
			// before the page is told to refresh.
			if (ResultContant.isSuccess(invoiceResult)) {
				JSONArray invoiceArray = invoiceResult.getJSONArray("data");
				classOfInvoice(invoiceArray);
				JSONArray failInvoiceArray = invoiceResult.getJSONArray("failData");
				JSONArray attachArray = invoiceResult.getJSONArray("attach");//文件附件
				if (!CollectionUtils.isEmpty(failInvoiceArray)) {
					// Keyed by page only, so a later task on the same page overwrites an earlier
					// task's failed invoices.
					CacheHelper.put(pageId + "failResult", failInvoiceArray.toJSONString(), cache_time_out);
				}

				// A success carrying neither data nor attach is reported as fail, with no cause
				// recorded.
				if (invoiceArray == null && attachArray == null) {
					saveCacheFile(pageId, url, fail);
				} else {
					//刷新
					CacheHelper.put(pageId + "refresh", "1", cache_time_out);

					// For source "fpzs" the lists go to FpzsMainService; other sources store the
					// invoice array under the url's MD5 for queryCacheFileResult.
					if ("fpzs".equals(source)) {
						Pair<JSONObject, Boolean> cachePair = FpzsMainService.cacheInvoiceList(pageId, customParam, invoiceArray, attachArray);
						if (cachePair.getRight()) {
							//存在重复作业，记录标记
							CacheHelper.put(pageId + "scannerProcessRepeat", cachePair.getRight() + "", cache_time_out);
						}
					} else {
						saveCacheFileResult(url, invoiceArray);
					}
					// Pushed after the result caches are written, so a poller that sees success
					// for this url finds the data already stored.
					saveCacheFile(pageId, url, success);
				}
			} else {
				saveCacheFile(pageId, url, fail);
				// The cause goes to a separate map, keyed by url, from the status list.
				saveCacheCause(pageId, url, fail, invoiceResult.getString("description"));
			}
			return invoiceResult;
		} catch (Throwable t) {
			// Any Throwable becomes a fail marker with a generic localized cause, and the caller
			// gets an empty object rather than null.
			logger.info("RecognitionCheckTask throwable:{}", t);
			saveCacheFile(pageId, url, fail);
			saveCacheCause(pageId, url, fail, ResManager.loadKDString("程序错误", "RecognitionCheckTask_0", "imc-rim-common", new Object[0]));
		}
		return new JSONObject();
	}

	/**
	 * Substrings matched against item goods names; one match in any item marks the invoice as
	 * telecom.
	 */
	protected static final List<String> telGoodNames = new ArrayList<String>(12) {
		private static final long serialVersionUID = 2608083843312492007L;

		{
			add("电信服务");
			add("基础电信服务");
			add("语音通话服务");
			add("出租或出售网络元素");
			add("增值电信服务");
			add("短信和彩信服务");
			add("电子数据和信息的传输及应用服务");
			add("互联网接入服务");
			add("广播电视信号传输服务");
			add("卫星电视信号落地转接服务");
			add("其他增值电信服务");
		}
	};

	/**
	 * 发票分类 分类01
	 *
	 * @param invoiceArray 识别返回发票
	 */
	public static void classOfInvoice(JSONArray invoiceArray) {
		// A null array is a no-op; each invoice's class is written to its stored record through
		// setInvoiceClass.
		if (invoiceArray == null) {
			return;
		}
		for (int i = 0; i < invoiceArray.size(); i++) {

			JSONObject invoice = invoiceArray.getJSONObject(i);
			Long invoiceType = invoice.getLong("invoiceType");
			//仅对需要分类的发票类型处理
			if (InputInvoiceTypeEnum.needClassOfInvoice(invoiceType)) {
				boolean telFlag = telType(invoice);
				boolean childFlag = childType(invoice);
				// Both flags give classes "11" and "9", telecom alone "9", the kindergarten fee
				// check alone "11"; with neither flag nothing is written.
				if (telFlag && childFlag) {
					setInvoiceClass(invoice, "11", "9");
				} else if (telFlag) {
					setInvoiceClass(invoice, "9");
				} else if (childFlag) {
					setInvoiceClass(invoice, "11");
				}
			}
		}
	}

	/**
	 * For financial invoices the issuer name must contain 幼儿园; for the four ordinary types any
	 * item goodsName containing 保教费 matches; every other type, or a missing items array, gives
	 * false.
	 */
	private static boolean childType(JSONObject invoice) {
		boolean flag = false;
		Long invoiceType = invoice.getLong("invoiceType");
		if (InputInvoiceTypeEnum.FINANCIAL_INVOICE.getCode().equals(invoiceType)) {
			String invoicingPartyName = invoice.getString("invoicingPartyName");
			if (StringUtils.isNotEmpty(invoicingPartyName) && invoicingPartyName.contains("幼儿园")) {
				flag = true;
			}
		} else if (InputInvoiceTypeEnum.ORDINARY_ELECTRON.getCode().equals(invoiceType)
				|| InputInvoiceTypeEnum.ORDINARY_PAPER.getCode().equals(invoiceType)
				|| InputInvoiceTypeEnum.GENERAL_ELECTRON.getCode().equals(invoiceType)
				|| InputInvoiceTypeEnum.ELECTRIC_ORDINARY.getCode().equals(invoiceType)
		) {
			JSONArray items = invoice.getJSONArray("items");
			if (items == null) {
				return false;
			}
			for (int i = 0; i < items.size(); i++) {
				JSONObject item = items.getJSONObject(i);
				String goodName = item.getString("goodsName");
				if (StringUtils.isNotEmpty(goodName) && goodName.contains("保教费")) {
					flag = true;
					break;
				}
			}
		}
		return flag;
	}

	/**
	 * True only for the eight listed types when some item goodsName contains an entry of
	 * telGoodNames; the inner break ends the name scan, the outer one the item scan.
	 */
	private static boolean telType(JSONObject invoice) {
		Long invoiceType = invoice.getLong("invoiceType");
		boolean telFlag = false;
		if (InputInvoiceTypeEnum.ORDINARY_ELECTRON.getCode().equals(invoiceType)
				|| InputInvoiceTypeEnum.SPECIAL_ELECTRON.getCode().equals(invoiceType)
				|| InputInvoiceTypeEnum.ORDINARY_PAPER.getCode().equals(invoiceType)
				|| InputInvoiceTypeEnum.SPECIAL_PAPER.getCode().equals(invoiceType)
				|| InputInvoiceTypeEnum.TOLL_ELECTRON.getCode().equals(invoiceType)
				|| InputInvoiceTypeEnum.ELECTRIC_ORDINARY.getCode().equals(invoiceType)
				|| InputInvoiceTypeEnum.ELECTRIC_SPECIAL.getCode().equals(invoiceType)
				|| InputInvoiceTypeEnum.GENERAL_ELECTRON.getCode().equals(invoiceType)) {
			JSONArray items = invoice.getJSONArray("items");
			if (items == null) {
				return false;
			}
			for (int i = 0; i < items.size(); i++) {
				JSONObject item = items.getJSONObject(i);
				String goodName = item.getString("goodsName");
				for (String s : telGoodNames) {
					if (StringUtils.isNotEmpty(goodName) && goodName.contains(s)) {
						telFlag = true;
						break;
					}
				}
				if (telFlag) {
					break;
				}
			}
		}
		return telFlag;
	}


	/**
	 * Loads the rim_invoice record by the invoice's mainId; if none is found nothing happens.
	 */
	private static void setInvoiceClass(JSONObject invoice, String... classType) {
		Long mainId = invoice.getLong("mainId");
		DynamicObject invoiceObject = BusinessDataServiceHelper.loadSingle("rim_invoice", "id, mul_class, ext_info", new QFilter[]{new QFilter("id", "=", mainId)});
		if (invoiceObject != null) {
			// The classes are joined, e.g. ("11", "9") becomes "11,9", and stored as sys_mulclass
			// in ext_info, keeping its other keys; unparseable ext_info is replaced by a fresh
			// object.
			String mulClassStr = String.join(",", classType);
			String extInfo = invoiceObject.getString("ext_info");
			JSONObject extObject = new JSONObject();
			if (StringUtils.isNotEmpty(extInfo)) {
				try {
					extObject = JSONObject.parseObject(extInfo);
				} catch (Exception e) {
					extObject = new JSONObject();
				}
			}
			extObject.put("sys_mulclass", mulClassStr);
			invoiceObject.set("ext_info", extObject.toString());
			DynamicObjectCollection mul_class = invoiceObject.getDynamicObjectCollection("mul_class");
			// Class entries are added only when the record has none yet; existing classes are left
			// as they are.
			if (CollectionUtils.isEmpty(mul_class)) {
				for (String typeStr : classType) {
					DynamicObject classInfo = mul_class.addNew();
					classInfo.set("fbasedataid_id", typeStr);
					SaveServiceHelper.save(new DynamicObject[]{invoiceObject});
				}
			}
		}
	}

	public JSONObject getBusinessParam() {
		return businessParam;
	}

	public void setBusinessParam(JSONObject businessParam) {
		this.businessParam = businessParam;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	/**
	 * Keyed by the MD5 hex of the url; a null array deletes the entry instead of storing one.
	 */
	public static void saveCacheFileResult(String url, JSONArray result) {
		if (result != null) {
			CacheHelper.put(MD5.md5Hex(url), result.toJSONString(), cache_time_out);
		} else {
			CacheHelper.remove(MD5.md5Hex(url));
		}
	}

	/**
	 * Returns an empty array, not null, when nothing is cached for the url.
	 */
	public static JSONArray queryCacheFileResult(String url) {
		String result = CacheHelper.get(MD5.md5Hex(url));
		if (result != null) {
			return JSONArray.parseArray(result);
		} else {
			return new JSONArray();
		}
	}

	/**
	 * 缓存已处理的文件，waiting:等待处理（缓存数+1），其他状态:处理结果写入队列
	 */
	public static void saveCacheFile(String pageId, String url, String operate) {
		if (StringUtils.isEmpty(url) || StringUtils.isEmpty(operate)) {
			return;
		}
		if (waiting.equals(operate)) {
			// The configured value is multiplied by 60 for the counter's lifetime; the default 5,
			// or any value of zero or less, gives 300.
			int timeout = RimConfigUtils.getPageSizeFromConfig(5, "rim_fpzs", "recogintion_count_times");
			if (timeout <= 0) {
				timeout = 5;
			}
			CacheHelper.inc(COUNT + pageId, timeout * 60);
		} else {
			// Each success or fail is pushed as a one-entry object {url: status} to the page's
			// list; the pageId is also pushed to a shared key list.
			String listCacheKey = "listscaner_" + pageId;
			JSONObject json = new JSONObject();
			json.put(url, operate);
			CacheHelper.lpush(listCacheKey, json.toJSONString());
			CacheHelper.lpush("rim_cache_list_keys", pageId);
		}
	}

	public static void saveCacheCause(String pageId, String url, String operate, String cause) {
		cacheCause(pageId, url, operate, cause);
	}

	/**
	 * 获取缓存文件
	 */
	public static JSONObject queryCacheFile(String pageId) {
		// Drains pending status pushes into the page's map, so reads are the only place the list
		// is merged.
		return cacheFile(pageId, null, "query");
	}

	public static JSONObject queryCacheCause(String pageId) {
		return cacheCause(pageId, null, "query", null);
	}

	/**
	 * 清除缓存文件
	 */
	public static void clearCacheFile(String pageId) {
		// Removes the status map, counter and list, then starts CommonUtils.deleteCache(1000)
		// asynchronously.
		cacheFile(pageId, null, "remove");
	}

	//录入缓存与抓取缓存存储到分开的Key里面
	private static JSONObject cacheCause(String pageId, String url, String operate, String cause) {
		logger.info(pageId + url + operate + cause);
		if (StringUtils.isEmpty(pageId)) {
			return null;
		}
		String cacheKey = "scaner_cause_" + pageId;
		// Makes at most ten tryLock attempts of 100 each; if none succeeds the method returns null
		// without reading or writing.
		try (DLock lock = DLock.create("lock_" + cacheKey, ResManager.loadKDString("刷新卡片锁", "RecognitionCheckTask_1", "imc-rim-common", new Object[0]))) {
			for (int i = 0; i < 10; i++) {
				if (lock.tryLock(100L)) {
					try {
						if ("remove".equals(operate)) {
							CacheHelper.remove(cacheKey);
							return null;
						}
						String cache = CacheHelper.get(cacheKey);
						JSONObject obj = null;
						if (StringUtils.isEmpty(cache)) {
							obj = new JSONObject();
						} else {
							obj = JSON.parseObject(cache);
						}
						if ("query".equals(operate)) {
							return obj;
						}

						// Writes only when url, operate and cause are all non-empty; queries pass
						// a null cause and so never write.
						if (StringUtils.isNotEmpty(url) && StringUtils.isNotEmpty(operate) && StringUtils.isNotEmpty(cause)) {
							obj.put(url, cause);
							CacheHelper.put(cacheKey, obj.toJSONString(), cache_time_out);
						}
						return obj;
					} finally {

						lock.unlock();
					}
				}
			}
		}
		return null;
	}

	/**
	 * cacheKey使用redis list保存信息，多个线程向队列追加对象，一个线程获取数据并更新redis，最终只保存一个对象及其收到的所有url标记及operate
	 */
	private static JSONObject cacheFile(String pageId, String url, String operate) {
		logger.info(pageId + url + operate);
		if (StringUtils.isEmpty(pageId)) {
			return null;
		}
		String cacheKey = "scaner_" + pageId;
		String listCacheKey = "listscaner_" + pageId;
		try (DLock lock = DLock.create("lock_" + cacheKey, ResManager.loadKDString("刷新卡片锁", "RecognitionCheckTask_1", "imc-rim-common", new Object[0]))) {
			for (int i = 0; i < 10; i++) {
				// The lock keeps one caller at a time merging the list into the map, so concurrent
				// queries do not overwrite each other's merges.
				if (lock.tryLock(100L)) {
					long starttime = System.currentTimeMillis();
					try {
						if ("remove".equals(operate)) {
							CacheHelper.remove(cacheKey);
							// The counter and list are cleared with the map so a reused pageId
							// starts from zero.
							CacheHelper.remove(COUNT + pageId);
							CacheHelper.remove(listCacheKey);
							ThreadPools.executeOnceIncludeRequestContext("AsyncFpzsDeleteListCache", () -> {
								CommonUtils.deleteCache(1000);
							});
							return null;
						}
						String cache = CacheHelper.get(cacheKey);
						JSONObject obj = null;
						if (StringUtils.isEmpty(cache)) {
							obj = new JSONObject();
						} else {
							obj = JSON.parseObject(cache);
						}
						if ("query".equals(operate)) {
							boolean isSave = false;
							String rpop;
							// lpush adds at the head and rpop takes from the tail, so entries
							// merge oldest first and a later status for the same url overwrites an
							// earlier one.
							while (StringUtils.isNotEmpty(rpop = CacheHelper.rpop(listCacheKey))) {
								isSave = true;
								JSONObject json = JSON.parseObject(rpop);
								for (Map.Entry<String, Object> entry : json.entrySet()) {
									obj.put(entry.getKey(), entry.getValue());
								}
							}
							if (isSave) {
								// The merged map is written back only when something was drained.
								CacheHelper.put(cacheKey, obj.toJSONString(), cache_time_out);
							}
							String countStr = Optional.ofNullable(CacheHelper.get(COUNT + pageId)).orElse("0");
							int count = Integer.parseInt(countStr);
							// When every counted file already has a status, the query waits five
							// seconds while holding the lock and rereads the counter, catching
							// tasks created meanwhile.
							if (count > 0 && count == obj.size()) {
								Thread.sleep(5000);
								countStr = CacheHelper.get(COUNT + pageId);
								if (StringUtils.isNotBlank(countStr)) {
									count = Integer.parseInt(countStr);
								}
							}
							// Pads the result with waiting placeholders, e.g. counter 3 and one
							// url resolved gives two entries; these are not written to the cache,
							// and a negative difference adds none.
							int waitingCount = count - obj.size();
							for (int j = 0; j < waitingCount; j++) {
								obj.put(pageId + System.currentTimeMillis() + j, waiting);
							}
							return obj;
						}

						if (StringUtils.isNotEmpty(url) && StringUtils.isNotEmpty(operate)) {
							obj.put(url, operate);
							CacheHelper.put(cacheKey, obj.toJSONString(), cache_time_out);
						}
						return obj;
					} catch (InterruptedException e) {
						e.printStackTrace();
						break;
					} finally {
						logger.info("cacheFile总耗时:{}-{}", pageId, System.currentTimeMillis() - starttime);
						lock.unlock();
					}
				}
			}
		}
		return null;
	}

	public String getSource() {
		return source;
	}

	public void setSource(String source) {
		this.source = source;
	}

	public Map<String, Object> getCustomParam() {
		return customParam;
	}

	public void setCustomParam(Map<String, Object> customParam) {
		this.customParam = customParam;
	}
}
