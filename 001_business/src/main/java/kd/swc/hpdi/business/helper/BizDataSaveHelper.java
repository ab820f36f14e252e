/*
 * Checks one batch of business-data rows for the "hpdi_bizdata" entity, turns them into entity
 * objects and saves them through the platform save operation. saveBizData is the entry point.
 * dealSaveBizData runs, in order: header checks, row checks, conversion, completion and length
 * checks. filterRights drops failed rows between these stages. The request map holds all state:
 * each row map gathers its "success" flag, "errorcode" and its built "bizDataDy" object, and the
 * header gains the loaded group, the period and the overdue flag. Saving runs per
 * employee-and-item batch, split into chunks of 500, and each chunk gets its own new transaction.
 */
package kd.swc.hpdi.business.helper;

import com.google.common.collect.Lists;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.TextProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.operation.OperationServiceImpl;
import kd.swc.hpdi.business.util.HPDIServiceUtils;
import kd.swc.hsbp.business.historynew.BaseDataHisHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCHisBaseDataHelper;
import kd.swc.hsbp.common.enums.BizDataFailStatusEnum;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

import org.apache.commons.lang3.StringUtils;

public class BizDataSaveHelper
{

	private static final Log LOG = LogFactory.getLog(BizDataSaveHelper.class);

	/**
	 * These keys are shared by the request header, each row map and the response. Every failing
	 * check writes false under KEY_SUCCESS and a status code under KEY_ERRORCODE.
	 */
	private static final String KEY_SUCCESS = "success";
	private static final String KEY_MSG = "message";
	private static final String KEY_ERRORCODE = "errorcode";
	private static final String KEY_DATA = "data";
	/**
	 * A batch with more rows than this is rejected as a whole. BATCH_SIZE is the number of rows
	 * saved in one transaction.
	 */
	private static final int BATCH_SIZE_MAX = 10000;
	private static final int BATCH_SIZE = 500;

	/**
	 * The returned wrapper's "success" only says whether processing threw. Header and row failures
	 * still come back as true, with the changed request under "data", where the header and each
	 * row carry their own flag and code. Any exception gives false with the generic failure text,
	 * or the raw exception message when the batch number contains "msg".
	 */
	public Map<String, Object> saveBizData(Map<String, Object> params)
	{
		Map<String, Object> result = new HashMap<String, Object>();
		try
		{
			final Map<String, Object> resultData = dealSaveBizData(params);
			clearResultData(resultData);
			LOG.info("call...saveBizData...batchnum={}...", params.get("batchnum"));
			result.put(KEY_SUCCESS, true);
			result.put(KEY_DATA, resultData);

		}
		catch (final Exception ex)
		{
			LOG.error("BizDataSaveHelper...saveBizData...runerror...", ex);
			result.put(KEY_SUCCESS, Boolean.FALSE);
			result.put(KEY_MSG, BizDataFailStatusEnum.FAILSTATUS_0.getDesc());
			if (String.valueOf(params.get("batchnum")).contains("msg"))
			{
				result.put(KEY_MSG, ex.getMessage());
			}
		}
		return result;
	}

	/**
	 * Trims the response in place. Every hpdi_bizdata field name except bizdatacode, and the same
	 * name with "id" added, is removed from the header and from each row, and each row also loses
	 * its built entity object. Codes are turned into descriptions through BizDataFailStatusEnum.
	 */
	private void clearResultData(Map<String, Object> resultData)
	{
		// a batch number containing "msg" asks for readable error descriptions
		boolean isReturnErrorMsg = false;
		if (String.valueOf(resultData.get("batchnum")).contains("msg"))
		{
			isReturnErrorMsg = true;
		}
		if (isReturnErrorMsg)
		{
			if (SWCStringUtils.isNotEmpty((String) resultData.get(KEY_ERRORCODE)))
			{
				String desc = BizDataFailStatusEnum.getDesc((String) resultData.get(KEY_ERRORCODE));
				if (desc == null)
				{
					// A code with no enum description, such as an operation message appended by
					// dealOperationResult, is returned unchanged.
					desc = (String) resultData.get(KEY_ERRORCODE);
				}
				resultData.put(KEY_MSG, desc);
			}
		}

		final Set<String> propSet = new HashSet<>(1);
		propSet.add("bizdatacode");
		final Map<String, IDataEntityProperty> fieldProps = EntityMetadataCache.getDataEntityType("hpdi_bizdata")
				.getFields();
		for (Map.Entry<String, IDataEntityProperty> prop : fieldProps.entrySet())
		{
			if (propSet.contains(prop.getKey()))
			{
				continue;
			}
			resultData.remove(prop.getKey());
			resultData.remove(prop.getKey() + "id");
		}

		// This is the full row list from the request, not the filtered copies made in
		// dealSaveBizData, so rows rejected at any stage still appear here with their codes.
		final List<Map<String, Object>> paramRights = (List<Map<String, Object>>) resultData.get(KEY_DATA);
		for (Map<String, Object> re : paramRights)
		{
			re.remove("bizDataDy");
			for (Map.Entry<String, IDataEntityProperty> prop : fieldProps.entrySet())
			{
				if (propSet.contains(prop.getKey()))
				{
					continue;
				}
				re.remove(prop.getKey());
				re.remove(prop.getKey() + "id");
			}

			if (isReturnErrorMsg)
			{
				if (SWCStringUtils.isNotEmpty((String) re.get(KEY_ERRORCODE)))
				{
					// A row code can hold several entries joined by ";" when the save operation
					// reports more than one error for that row. Each entry is translated on its
					// own, and the results are joined again with ";".
					String[] codes = ((String) re.get(KEY_ERRORCODE)).split(";");
					StringBuilder sb = new StringBuilder();
					for (String code : codes)
					{
						String desc = BizDataFailStatusEnum.getDesc(code);
						if (desc == null)
						{
							desc = code;
						}

						if (sb.length() > 0)
						{
							sb.append(";");
						}
						sb.append(desc);
					}
					re.put(KEY_MSG, sb.toString());
				}
			}
		}
	}

	/**
	 * Runs the whole pipeline and returns the same request map it was given. A header failure
	 * stops everything, while a row failure only keeps that row out of later stages. A null row
	 * list, or more than 10000 rows, marks the header failed with the generic code.
	 */
	private Map<String, Object> dealSaveBizData(Map<String, Object> param)
	{
		LOG.info("call...dealSaveBizData...batchnum={}...bgein...", param.get("batchnum"));
		List<Map<String, Object>> paramRights = (List<Map<String, Object>>) param.get(KEY_DATA);
		if (paramRights == null)
		{
			LOG.info("call...dealSaveBizData...batchnum={}...execing...paramRights is null", param.get("batchnum"));
			param.put(KEY_SUCCESS, Boolean.FALSE);
			param.put(KEY_ERRORCODE, BizDataFailStatusEnum.FAILSTATUS_0.getCode());
			return param;
		}
		LOG.info("call...dealSaveBizData...batchnum={}...execing...paramRights.size={}...", param.get("batchnum"),
				paramRights.size());
		if (paramRights.size() > BATCH_SIZE_MAX)
		{
			param.put(KEY_SUCCESS, Boolean.FALSE);
			param.put(KEY_ERRORCODE, BizDataFailStatusEnum.FAILSTATUS_0.getCode());
			return param;
		}
		if (paramRights.size() <= 30)
		{
			LOG.info("call...dealSaveBizData...batchnum={}...execing...param={}...", param.get("batchnum"),
					SerializationUtils.toJsonString(param));
		}

		// Header checks write their result onto the request itself, so a false "success" there
		// ends the batch before any row is touched.
		validateOneParams(param);
		if (param.get("success") != null && !(boolean) param.get("success"))
		{
			return param;
		}

		// The order of these steps matters. validateParams stores the relation id that conversion
		// reads. Conversion must come before completeBizDataDy, which reads the admin org of the
		// loaded relation. The length check needs the converted objects.
		validateParams(paramRights);
		paramRights = filterRights(paramRights);
		convertToBizDataDy(paramRights, param);
		completeBizDataDy(paramRights);
		validateBeforeSave(paramRights);
		paramRights = filterRights(paramRights);

		// Batch 0 holds the earliest record of each employee-and-item pair, batch 1 the second,
		// and so on. Each batch is cut into chunks of 500, and each chunk commits in its own
		// transaction, so a failed chunk does not undo chunks already saved.
		final Map<Integer, List<Map<String, Object>>> splitParamRights = splitParamsByEmpid(paramRights);
		for (Map.Entry<Integer, List<Map<String, Object>>> entry : splitParamRights.entrySet())
		{
			final List<Map<String, Object>> tmpList = new ArrayList<>(entry.getValue().size());
			tmpList.addAll(entry.getValue());
			final List<List<Map<String, Object>>> tmpListSplit = Lists.partition(tmpList, BATCH_SIZE);
			for (List<Map<String, Object>> minList : tmpListSplit)
			{
				dealSaveSalaryFile(minList);
			}

		}
		LOG.info("call...dealSaveBizData...batchnum={}...end......paramRights.size={}...", param.get("batchnum"),
				paramRights.size());
		return param;
	}

	/**
	 * Marks a row failed with FAILSTATUS_4102 when any text field of its built entity is longer
	 * than 255 characters. Only TextProp fields are measured, and null values are skipped.
	 */
	private void validateBeforeSave(List<Map<String, Object>> paramRights)
	{
		final Map<String, IDataEntityProperty> fieldProps = EntityMetadataCache.getDataEntityType("hpdi_bizdata")
				.getFields();

		DynamicObject bizDataDy = null;
		for (int i = 0; i < paramRights.size(); i++)
		{
			final Map<String, Object> paramTmp = paramRights.get(i);
			bizDataDy = (DynamicObject) paramTmp.get("bizDataDy");
			for (Map.Entry<String, IDataEntityProperty> prop : fieldProps.entrySet())
			{
				final String pkey = prop.getKey();

				final IDataEntityProperty propval = prop.getValue();
				final Object pValue = bizDataDy.get(pkey);
				if (pValue == null)
				{
					continue;
				}

				if ((propval instanceof TextProp))
				{
					if (String.valueOf(pValue) == null)
					{
						continue;
					}
					if (String.valueOf(pValue).length() > 255)
					{
						paramTmp.put(KEY_SUCCESS, Boolean.FALSE);
						paramTmp.put(KEY_ERRORCODE, BizDataFailStatusEnum.FAILSTATUS_4102.getCode());
						continue;
					}
				}
			}
		}
	}

	private void dealSaveSalaryFile(List<Map<String, Object>> paramRights)
	{
		executeOp("save", paramRights);
	}

	/**
	 * Saves one chunk in a fresh transaction. Each entity id is mapped back to its row so that
	 * results can be written per row. If anything throws, the transaction is marked for rollback
	 * and every row of the chunk is marked failed with the generic code.
	 */
	private void executeOp(String opName, List<Map<String, Object>> waitParams)
	{
		if (waitParams == null || waitParams.size() == 0)
		{
			return;
		}
		final TXHandle txHandle = TX.requiresNew();
		try
		{
			final List<DynamicObject> waitDys = new ArrayList<>(10);
			final String isReturnErrorCode = "true";
			final Map<Long, Map<String, Object>> waitMap = new HashMap<>(16);
			for (Map<String, Object> param : waitParams)
			{
				final DynamicObject bizDataDy = (DynamicObject) param.get("bizDataDy");
				waitDys.add(bizDataDy);
				// The ids come from completeBizDataDy, so they are distinct within the request and
				// work as keys to find the row behind each operation result.
				waitMap.put(bizDataDy.getLong("id"), param);
			}

			final OperateOption operateOption = OperateOption.create();
			operateOption.setVariableValue("OPERATE_SRC", "BizDataSaveHelper.executeOp");
			operateOption.setVariableValue("ishasright", "true");
			operateOption.setVariableValue("skipCheckDataPermission", "true");
			operateOption.setVariableValue("return_error_code", isReturnErrorCode);
			final OperationServiceImpl opImpl = new OperationServiceImpl();
			final OperationResult operationResult = opImpl
					.localInvokeOperation(opName, waitDys.toArray(new DynamicObject[0]), operateOption);
			dealOperationResult(opName, operationResult, waitMap);
			txHandle.commit();
		}
		catch (Exception e)
		{
			LOG.error("BizDataSaveHelper.executeOp...runerror...", e);
			txHandle.markRollback();
			for (Map<String, Object> param : waitParams)
			{
				param.put(KEY_SUCCESS, Boolean.FALSE);
				param.put(KEY_ERRORCODE, BizDataFailStatusEnum.FAILSTATUS_0.getCode());
			}
		}
		finally
		{
			txHandle.close();
		}

	}

	/**
	 * Writes the operation outcome back onto the rows. Each successful id gets true and an empty
	 * code. Each error or validation info marks its row false and adds its message to the row's
	 * code, joined by ";". If the overall message is not empty and contains none of the three
	 * known texts (saved, cancelled, validation found errors), every row in the chunk is marked
	 * failed with the generic code, which overrides the per-row results.
	 */
	private void dealOperationResult(String opName, OperationResult operationResult,
			Map<Long, Map<String, Object>> waitMap)
	{
		for (Object pkId : operationResult.getSuccessPkIds())
		{
			final Map<String, Object> param = waitMap.get(Long.parseLong(String.valueOf(pkId)));
			param.put(KEY_SUCCESS, Boolean.TRUE);
			param.put(KEY_ERRORCODE, "");
		}

		final List<IOperateInfo> operateInfos = operationResult.getAllErrorOrValidateInfo();
		for (IOperateInfo operateInfo : operateInfos)
		{
			final Object pkId = Long.parseLong(String.valueOf(operateInfo.getPkValue()));
			final Map<String, Object> param = waitMap.get(Long.parseLong(String.valueOf(pkId)));
			param.put(KEY_SUCCESS, Boolean.FALSE);
			param.put(KEY_ERRORCODE, (param.get(KEY_ERRORCODE) == null ? "" : param.get(KEY_ERRORCODE) + ";")
					+ operateInfo.getMessage());
		}

		final String sucessMsg = ResManager.loadKDString("保存成功。", "BizDataSaveHelper_0", "swc-hpdi-business");
		final String cancelMsg = ResManager.loadKDString("取消了操作", "PersonImportDataTask_12", "swc-hsas-business");
		final String validateMsg = ResManager.loadKDString("数据校验发现错误。", "EntityOperateService_11",
				"bos-mservice-operation");
		final String msg = operationResult.getMessage();
		if (StringUtils.isNotEmpty(msg) && !msg.contains(sucessMsg) && !msg.contains(cancelMsg)
				&& !msg.contains(validateMsg))
		{
			LOG.error("BizDataSaveHelper.executeOp...runerror...msg：{}", msg);
			for (Map<String, Object> param : waitMap.values())
			{
				param.put(KEY_SUCCESS, Boolean.FALSE);
				param.put(KEY_ERRORCODE, BizDataFailStatusEnum.FAILSTATUS_0.getCode());
			}
		}

	}

	// records of the same employee and business item go to successive batches, ordered by effective date
	private Map<Integer, List<Map<String, Object>>> splitParamsByEmpid(List<Map<String, Object>> paramRights)
	{
		// Sorting before numbering means a pair's records are numbered by effective date, so the
		// nth record of a pair lands in batch n-1.
		paramRights.sort((o1, o2) ->
		{
			if (o1 == null || o2 == null || o1.get("effectivedate") == null || o2.get("effectivedate") == null)
			{
				return 0;
			}
			// the converted date: the raw value may be a "yyyy-MM-dd" text
			return ((DynamicObject) o1.get("bizDataDy")).getDate("effectivedate")
					.compareTo(((DynamicObject) o2.get("bizDataDy")).getDate("effectivedate"));

		});
		final Map<Integer, List<Map<String, Object>>> batchDyMap = new HashMap<>(16);
		final Map<String, Integer> batchRls = new HashMap<>(16);
		for (Map<String, Object> dy : paramRights)
		{
			final DynamicObject bizDataDy = (DynamicObject) dy.get("bizDataDy");
			// The key joins the relation id and the item id with "|"; for example, relation 11 and
			// item 7 give "11|7". Three rows with that key, in date order, get batches 0, 1 and 2,
			// and a row with any other key starts again at batch 0.
			final String employeeId = bizDataDy.getString("empposorgrel.id") + "|" + bizDataDy.getString("bizitem.id");
			Integer batch = batchRls.get(employeeId);
			if (batch == null)
			{
				batch = -1;
			}
			batch += 1;
			batchRls.put(employeeId, batch);

			List<Map<String, Object>> dys = batchDyMap.get(batch);
			if (dys == null)
			{
				dys = new ArrayList<>(10);
			}
			dys.add(dy);
			batchDyMap.put(batch, dys);
		}
		return batchDyMap;
	}

	/**
	 * Gives each row a new id from one bulk id allocation, plus fixed values for submission, bill
	 * type, data status and relation record, the current time as submit date, and the current user
	 * as creator and modifier. The admin org is read through the relation object loaded in
	 * convertToBizDataDy, so this must run after conversion.
	 */
	private void completeBizDataDy(List<Map<String, Object>> params)
	{
		final long[] ids = DB.genLongIds("hpdi_bizdata", params.size());
		final Long userId = RequestContext.get().getCurrUserId();

		DynamicObject bizDataDy = null;
		for (int i = 0; i < params.size(); i++)
		{
			final Map<String, Object> param = params.get(i);
			bizDataDy = (DynamicObject) param.get("bizDataDy");
			bizDataDy.set("id", ids[i]);
			bizDataDy.set("submission", "2");
			bizDataDy.set("billtype", "1");
			bizDataDy.set("bizdatastatus", "1");
			bizDataDy.set("relationrecord", "B");
			bizDataDy.set("submitdate", new Date());
			bizDataDy.set("adminorg", bizDataDy.getLong("empposorgrel.adminorg.id"));
			bizDataDy.set("creator", userId);
			bizDataDy.set("modifier", userId);
		}
	}

	/**
	 * Builds one entity object per row in three passes. The first pass copies each field: a
	 * basedata field takes its id from the row key made of the field name plus "id", parsed to
	 * Long and collected per field; a date field goes through dealDateValue; any other field is
	 * copied raw. The second pass loads all collected ids of each basedata field in one query,
	 * keeping only enabled records with status C when the target entity has those fields. The
	 * third pass copies header values and swaps basedata ids for the loaded objects.
	 */
	private void convertToBizDataDy(List<Map<String, Object>> params, final Map<String, Object> paramOne)
	{
		final SWCDataServiceHelper fileHelper = new SWCDataServiceHelper("hpdi_bizdata");

		final Map<String, IDataEntityProperty> fieldProps = EntityMetadataCache.getDataEntityType("hpdi_bizdata")
				.getFields();

		final Map<BasedataProp, Set<Long>> bdValue = new HashMap<>(16);
		final Map<String, Map<Long, DynamicObject>> bdValueDB = new HashMap<>(16);

		DynamicObject bizDataDy = null;
		for (int i = 0; i < params.size(); i++)
		{
			final Map<String, Object> param = params.get(i);
			bizDataDy = fileHelper.generateEmptyDynamicObject();
			param.put("bizDataDy", bizDataDy);
			for (Map.Entry<String, IDataEntityProperty> prop : fieldProps.entrySet())
			{
				final String pkey = prop.getKey();

				final IDataEntityProperty propval = prop.getValue();
				Object pValue = param.get(pkey);
				if ((propval instanceof BasedataProp))
				{
					Set<Long> values = bdValue.get(propval);
					if (values == null)
					{
						values = new HashSet<>(16);
						bdValue.put((BasedataProp) propval, values);
					}
					pValue = param.get(pkey + "id");
					if (pValue != null)
					{
						// A non-numeric id throws NumberFormatException here, which fails the
						// whole request in saveBizData instead of just this row.
						final Long pValueLong = Long.parseLong(String.valueOf(pValue));
						values.add(pValueLong);
						param.put(pkey + "id", pValueLong);
						// The bare id is set for now, and the third pass replaces it with the
						// loaded object.
						bizDataDy.set(pkey, pValueLong);
					}
					continue;
				}

				else if (propval instanceof DateProp)
				{
					dealDateValue(bizDataDy, param, pkey, pValue);
				}

				else
				{
					bizDataDy.set(pkey, pValue);
				}
			}
		}

		for (Map.Entry<BasedataProp, Set<Long>> bdProp : bdValue.entrySet())
		{
			final BasedataProp prop = bdProp.getKey();
			final SWCDataServiceHelper helper = new SWCDataServiceHelper(prop.getBaseEntityId());
			final QFilter filter = new QFilter("id", "in", bdProp.getValue());
			final MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(helper.getEntityName());
			final Set<String> fieldSet = mainEntityType.getFields().keySet();
			if (fieldSet.contains("enable"))
			{
				filter.and("enable", "=", "1");
			}

			if (fieldSet.contains("status"))
			{
				filter.and("status", "=", "C");
			}

			DynamicObject[] dys = helper.query(SWCHisBaseDataHelper.getSelectProperties(prop.getBaseEntityId()),
					new QFilter[] { filter });
			// If the query returns the same id more than once, the first object is kept.
			final Map<Long, DynamicObject> dysIdMap = Arrays.asList(dys).stream()
					.collect(Collectors.toMap(dy -> dy.getLong("id"), dy -> dy, (t1, t2) -> t1));
			bdValueDB.put(prop.getName(), dysIdMap);
		}

		for (int i = 0; i < params.size(); i++)
		{
			final Map<String, Object> param = params.get(i);
			bizDataDy = (DynamicObject) param.get("bizDataDy");
			// The overdue flag was set on the header by adjustIsOverTimeSubmit during the header
			// checks.
			bizDataDy.set("overdue", paramOne.get("overdue"));

			for (Map.Entry<String, IDataEntityProperty> prop : fieldProps.entrySet())
			{
				final String pkey = prop.getKey();
				final IDataEntityProperty propval = prop.getValue();
				// Header values, which include the objects stored under "bizitemgroup" and
				// "calperiod" by validateOneParams, are copied for each key that is also an
				// hpdi_bizdata field, and they take precedence over the row's own value.
				final Object pValue = paramOne.get(pkey);
				if (pValue != null)
				{
					bizDataDy.set(pkey, pValue);
					continue;
				}
				if (!(propval instanceof BasedataProp))
				{
					continue;
				}
				final Object pValueRaw = param.get(pkey + "id");
				// An id that is not among the loaded records, for example one pointing to a
				// disabled record or one without status C, fails the row with FAILSTATUS_4107.
				if (pValueRaw instanceof Long)
				{
					final DynamicObject bdValueTmp = bdValueDB.get(pkey).get(pValueRaw);
					if (bdValueTmp != null)
					{
						bizDataDy.set(pkey, bdValueTmp);
					}
					else
					{
						param.put(KEY_SUCCESS, Boolean.FALSE);
						param.put(KEY_ERRORCODE, BizDataFailStatusEnum.FAILSTATUS_4107.getCode());
					}
				}
				else
				{
					if (pValueRaw != null)
					{
						param.put(KEY_SUCCESS, Boolean.FALSE);
						param.put(KEY_ERRORCODE, BizDataFailStatusEnum.FAILSTATUS_4107.getCode());
					}
				}
			}
		}

	}

	/**
	 * Accepts a Date, or text in "yyyy-MM-dd" or, if that fails, "yyyy/MM/dd". Text matching
	 * neither pattern marks the row FAILSTATUS_4108 and leaves the field empty. A Date with a year
	 * after 2999 also marks the row FAILSTATUS_4108. Any other value type is set unchanged.
	 */
	private void dealDateValue(DynamicObject bizDataDy, Map<String, Object> param, String pkey, Object pValue)
	{
		if (pValue == null)
		{
			return;
		}

		if (pValue instanceof String)
		{
			try
			{
				pValue = SWCDateTimeUtils.parseDate(String.valueOf(pValue), "yyyy-MM-dd");
			}
			catch (ParseException ex)
			{
				LOG.error("BizDataSaveHelper.convertToBizDataDy.parseDateValue error...1...", ex);
				try
				{
					pValue = SWCDateTimeUtils.parseDate(String.valueOf(pValue), "yyyy/MM/dd");
				}
				catch (ParseException ex2)
				{
					LOG.error("BizDataSaveHelper.convertToBizDataDy.parseDateValue error...2...", ex2);
					param.put(KEY_SUCCESS, Boolean.FALSE);
					param.put(KEY_ERRORCODE, BizDataFailStatusEnum.FAILSTATUS_4108.getCode());
					pValue = null;
				}
			}
		}

		if (pValue instanceof Date)
		{

			final Calendar ca = Calendar.getInstance();
			ca.setTime((Date) pValue);
			if (ca.get(Calendar.YEAR) > 2999)
			{
				LOG.error("BizDataSaveHelper.convertToBizDataDy.parseDateValue error...3...{}",
						SWCDateTimeUtils.format((Date) pValue));
				pValue = null;
				param.put(KEY_SUCCESS, Boolean.FALSE);
				param.put(KEY_ERRORCODE, BizDataFailStatusEnum.FAILSTATUS_4108.getCode());
			}

			// The time part is cleared in the default time zone, so only the day is stored.
			ca.set(Calendar.HOUR_OF_DAY, 0);
			ca.set(Calendar.MINUTE, 0);
			ca.set(Calendar.SECOND, 0);
			ca.set(Calendar.MILLISECOND, 0);
			pValue = ca.getTime();
		}
		bizDataDy.set(pkey, pValue);
	}

	/**
	 * Checks the batch header in order and stops at the first failure. The checks are: batch
	 * number present and not already used by a saved hpdi_bizdata record; group and period ids
	 * present; group enabled with status C, model type "1" and first item cycle "1"; period and
	 * its period type found, enabled and with status C; and the period listed among the group's
	 * period-type entries. When all pass, it stores the group and period objects on the header and
	 * sets the overdue flag.
	 */
	private void validateOneParams(final Map<String, Object> param)
	{
		final String batchNum = (String) param.get("batchnum");
		if (SWCStringUtils.isEmpty(batchNum))
		{
			param.put(KEY_SUCCESS, Boolean.FALSE);
			param.put(KEY_ERRORCODE, BizDataFailStatusEnum.FAILSTATUS_4000.getCode());
			return;
		}
		// These ids must arrive as Long objects. An Integer throws ClassCastException, which
		// saveBizData reports as the generic failure.
		final Long bizItemGroupId = (Long) param.get("bizitemgroupid");
		if (bizItemGroupId == null)
		{
			param.put(KEY_SUCCESS, Boolean.FALSE);
			param.put(KEY_ERRORCODE, BizDataFailStatusEnum.FAILSTATUS_4001.getCode());
			return;
		}
		final Long calperiodId = (Long) param.get("calperiodid");
		if (calperiodId == null)
		{
			param.put(KEY_SUCCESS, Boolean.FALSE);
			param.put(KEY_ERRORCODE, BizDataFailStatusEnum.FAILSTATUS_4002.getCode());
			return;
		}

		final SWCDataServiceHelper helper = new SWCDataServiceHelper("hpdi_bizdata");
		final QFilter filter = new QFilter("batchnum", "=", batchNum);
		final boolean isExists = helper.isExists(new QFilter[] { filter });
		if (isExists)
		{
			param.put(KEY_SUCCESS, Boolean.FALSE);
			param.put(KEY_ERRORCODE, BizDataFailStatusEnum.FAILSTATUS_4101.getCode());
			return;
		}

		final QFilter enableFilter = new QFilter("enable", "=", "1");
		final QFilter statusFilter = new QFilter("status", "=", "C");
		final SWCDataServiceHelper ghelper = new SWCDataServiceHelper("hsbs_bizitemgroup");
		final QFilter gfilter = new QFilter("id", "=", bizItemGroupId);
		final DynamicObject groupDy = ghelper.queryOne(
				"createorg, modeltype, calperiodtype.entryentity.id, entryentity, entryentity.bizitem, entryentity.bizitem.cycle",
				new QFilter[] { gfilter, enableFilter, statusFilter });
		if (groupDy == null)
		{
			param.put(KEY_SUCCESS, Boolean.FALSE);
			param.put(KEY_ERRORCODE, BizDataFailStatusEnum.FAILSTATUS_4104.getCode());
			return;
		}
		param.put("bizitemgroup", groupDy);
		final DynamicObjectCollection bizitems = groupDy.getDynamicObjectCollection("entryentity");
		// Only the cycle of the first entry's item is checked.
		if (!"1".equals(groupDy.getString("modeltype"))
				|| !"1".equals(bizitems.get(0).getString("bizitem.cycle")))
		{
			param.put(KEY_SUCCESS, Boolean.FALSE);
			param.put(KEY_ERRORCODE, BizDataFailStatusEnum.FAILSTATUS_4104.getCode());
			return;
		}

		final SWCDataServiceHelper peroidTypeHelper = new SWCDataServiceHelper("hsbs_calperiodtype");
		final QFilter periodTypeFilter = new QFilter("entryentity.id", "=", calperiodId);
		final DynamicObject peroidTypeDy = peroidTypeHelper.queryOne(
				SWCHisBaseDataHelper.getSelectProperties(peroidTypeHelper.getEntityName()),
				new QFilter[] { periodTypeFilter, enableFilter, statusFilter });

		final SWCDataServiceHelper peroidHelper = new SWCDataServiceHelper("hsbs_calperiod");
		final QFilter periodFilter = new QFilter("id", "=", calperiodId);
		final DynamicObject peroidDy = peroidHelper.queryOne(
				SWCHisBaseDataHelper.getSelectProperties(peroidHelper.getEntityName()),
				new QFilter[] { periodFilter, enableFilter, statusFilter });

		if (peroidDy == null || peroidTypeDy == null)
		{
			param.put(KEY_SUCCESS, Boolean.FALSE);
			param.put(KEY_ERRORCODE, BizDataFailStatusEnum.FAILSTATUS_4103.getCode());
			return;
		}
		param.put("calperiod", peroidDy);
		final DynamicObjectCollection periods = groupDy.getDynamicObjectCollection("calperiodtype.entryentity");
		boolean isFindPeriod = false;
		for (DynamicObject period : periods)
		{
			// The Long is unboxed for this comparison, so equal id values match.
			if (period.getLong("id") == calperiodId)
			{
				isFindPeriod = true;
				break;
			}
		}
		if (!isFindPeriod)
		{
			param.put(KEY_SUCCESS, Boolean.FALSE);
			param.put(KEY_ERRORCODE, BizDataFailStatusEnum.FAILSTATUS_4105.getCode());
			return;
		}

		adjustIsOverTimeSubmit(param, groupDy, peroidDy);
	}

	/**
	 * Asks HPDIServiceUtils for the pay node time of this group, period type, period number and
	 * creating org. If that end time has passed, the batch is flagged "A"; otherwise it gets a
	 * single space.
	 */
	private void adjustIsOverTimeSubmit(Map<String, Object> param, DynamicObject groupDy, DynamicObject peroidDy)
	{
		final Map<String, Object> paramMap = new HashMap<>(7);
		paramMap.put("calperiodtype", groupDy.get("calperiodtype.id"));
		paramMap.put("bizitemgroupid", groupDy.getLong("id"));
		paramMap.put("periodnumber", peroidDy.getString("number"));
		paramMap.put("orgId", groupDy.getLong("createorg.id"));
		final Map<String, Object> nodeTime = HPDIServiceUtils.queryPayNodeTime(paramMap);
		final Date endTime = (Date) nodeTime.get("endtime");
		if (endTime != null && ((new Date()).after(endTime)))
		{
			param.put("overdue", "A");
		}
		else
		{
			param.put("overdue", " ");
		}
	}

	/**
	 * Checks the required row fields, and resolves each employee id to its current relation record
	 * with one query for all rows. A missing id is put into the query set as 0. Each failing check
	 * overwrites the row's code, so the last failure wins; for example, a row missing both
	 * bizitemid and value ends with FAILSTATUS_4006.
	 */
	private void validateParams(List<Map<String, Object>> params)
	{
		final Set<Long> empids = params.stream()
				.map(param -> Long
						.parseLong(String.valueOf(param.get("depempid") == null ? 0 : param.get("depempid"))))
				.collect(Collectors.toSet());

		final SWCDataServiceHelper empPosOrgRelHr = new SWCDataServiceHelper("hrpi_empposorgrel");
		final QFilter depEmpIdFilter = new QFilter("depemp.id", "in", empids);
		depEmpIdFilter.and(BaseDataHisHelper.getHisCurrFilter());
		final MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(empPosOrgRelHr.getEntityName());
		final String allFilelds = String.join(",", SWCHisBaseDataHelper.getFields(mainEntityType));
		final DynamicObject[] empPosOrgs = HPDIServiceUtils.listFieldsFilterInfo(allFilelds, depEmpIdFilter,
				"hrpi_empposorgrel");

		final Map<Long, List<DynamicObject>> maps = Arrays.stream(empPosOrgs)
				.collect(Collectors.groupingBy(bizData -> bizData.getLong("depemp.id")));
		for (Map<String, Object> param : params)
		{
			if (param.get("depempid") == null)
			{
				param.put(KEY_SUCCESS, Boolean.FALSE);
				param.put(KEY_ERRORCODE, BizDataFailStatusEnum.FAILSTATUS_4003.getCode());
			}
			else
			{
				final Long depempid = Long.parseLong(String.valueOf(param.get("depempid")));
				final List<DynamicObject> rels = maps.get(depempid);
				// No relation, or more than one current relation for the id, fails the row with
				// FAILSTATUS_4106.
				if (rels == null || rels.size() != 1)
				{
					param.put(KEY_SUCCESS, Boolean.FALSE);
					param.put(KEY_ERRORCODE, BizDataFailStatusEnum.FAILSTATUS_4106.getCode());
				}
				else
				{
					// Stored under "empposorgrelid", the key that convertToBizDataDy's basedata
					// lookup reads for a field named "empposorgrel".
					param.put("empposorgrelid", rels.get(0).getLong("id"));
				}
			}
			if (param.get("bizitemid") == null)
			{
				param.put(KEY_SUCCESS, Boolean.FALSE);
				param.put(KEY_ERRORCODE, BizDataFailStatusEnum.FAILSTATUS_4004.getCode());
			}
			if (param.get("effectivedate") == null)
			{
				param.put(KEY_SUCCESS, Boolean.FALSE);
				param.put(KEY_ERRORCODE, BizDataFailStatusEnum.FAILSTATUS_4005.getCode());
			}
			if (SWCStringUtils.isEmpty((String) param.get("value")))
			{
				param.put(KEY_SUCCESS, Boolean.FALSE);
				param.put(KEY_ERRORCODE, BizDataFailStatusEnum.FAILSTATUS_4006.getCode());
			}

			if (SWCStringUtils.isEmpty((String) param.get("bizdatacode")))
			{
				param.put(KEY_SUCCESS, Boolean.FALSE);
				param.put(KEY_ERRORCODE, BizDataFailStatusEnum.FAILSTATUS_4007.getCode());
			}
		}

	}

	/**
	 * Returns a new list of the rows not yet marked failed. The request keeps its original list,
	 * so failed rows still reach the response.
	 */
	private List<Map<String, Object>> filterRights(List<Map<String, Object>> params)
	{
		return params.stream().filter(o1 -> o1.get(KEY_SUCCESS) == null || (boolean) o1.get(KEY_SUCCESS))
				.collect(Collectors.toList());
	}
}
