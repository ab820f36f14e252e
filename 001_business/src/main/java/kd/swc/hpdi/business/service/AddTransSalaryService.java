/*
 * Sends approved business data items to a payroll business-center interface for the add operation
 * and records each item's outcome locally. beforeTransSalary first matches salary files for items
 * with match rule "2" and then runs an extension hook that may drop items. Items that fail either
 * step are saved with status "4" and an error text, and are counted per apply number through
 * recordMap; markedBizDataCodes, shared by both steps, makes each code count once. synBizData then
 * sorts by effective date and splits the items. Items sharing an employee assignment and a
 * cycle-"1" business item, when there is more than one, are sent one at a time, and each such
 * chain stops at its first failure. All other items go in batch calls split by match rule, and
 * both paths fill a "result" list of per-code outcomes.
 */
package kd.swc.hpdi.business.service;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Table;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.service.diff.HRPlugInProxyFactory;
import kd.hr.hbp.business.service.diff.HRPluginProxy;
import kd.sdk.swc.hpdi.common.events.bizdata.BizDataMatchSalaryFileArgs;
import kd.sdk.swc.hpdi.common.events.bizdata.BizDataTransSalaryArgs;
import kd.sdk.swc.hpdi.formplugin.extpoint.bizdata.IBizDataMatchSalaryFileExtPlugin;
import kd.sdk.swc.hpdi.formplugin.extpoint.bizdata.IBizDataTransSalaryExtPlugin;
import kd.swc.hpdi.business.HPDIResMgrBusiness;
import kd.swc.hpdi.business.bizdata.filter.BizDataBeforeDateFilter;
import kd.swc.hpdi.business.bizdata.filter.BizDataEffectiveDataUseFilter;
import kd.swc.hpdi.business.bizdata.filter.BizDataTransCommPreDataFilter;
import kd.swc.hpdi.business.bizdata.filter.BizDataTransSalaryCODFilter;
import kd.swc.hpdi.business.helper.BizDataBillEntryHelper;
import kd.swc.hpdi.business.helper.BizDataMatchSalaryFileExtService;
import kd.swc.hpdi.business.helper.BizDataTransSalaryExtService;
import kd.swc.hpdi.business.helper.HPDIDataServiceHelper;
import kd.swc.hpdi.business.util.HPDIServiceUtils;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCHisBaseDataHelper;
import kd.swc.hsbp.common.enums.BizDataFailStatusEnum;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCJSONUtils;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

import org.apache.commons.collections.MapUtils;

/**
 * Supplies the add-operation versions of the overridden hooks beforeTransSalary,
 * initValidateFilter and synBizData.
 */
public class AddTransSalaryService extends AbstractTransSalaryService {
    
    private static final Log LOGGER = LogFactory.getLog(AddTransSalaryService.class);
    
    /**
     * Key of the per-item outcome list in every result map built or merged here; mergeResult
     * concatenates these lists.
     */
    private static final String RESULT = "result";
    
    /**
     * Key of the failure code in an outcome entry. It holds the interface's own value on a
     * returned failure, -1 for items skipped after a chain failure, and 0 when a whole batch call
     * failed.
     */
    private static final String ERRORCODE = "errorcode";
    
    /** 薪酬计成期间ID **/
    private static final String CALPERIODID = "calperiodid";
    
    /** 薪酬计算状态 **/
    private static final String STATUS = "status";
    
    /** 本地业务单据编号 **/
    private static final String BIZDATACODE = "bizdatacode";
    
    /** 合并业务单据编号 **/
    private static final String RELATION_BIZ_DATA_CODE = "relationbizdatacode";
    
    /**
     * Order matters: matchSalaryFile removes unmatched items from the list before the extension
     * hook sees it, and both steps share recordMap and markedBizDataCodes so a code failed by
     * matching is not counted again by the hook. allBizDataCodes is taken first, so
     * recordErrorCaseTranSalary receives every incoming code, including removed ones.
     */
    @Override
    protected List<DynamicObject> beforeTransSalary(List<DynamicObject> bizDataList, String operateType){
        Map<String, DynamicObject> recordMap = new HashMap<>(16);
        Set<String> markedBizDataCodes = new HashSet<>(16);
        List<String> allBizDataCodes = bizDataList.stream().map(dy -> dy.getString("bizdatacode")).collect(Collectors.toList());
        // 匹配薪资档案
        matchSalaryFile(recordMap, markedBizDataCodes, bizDataList);
        // 调异动部分插件
        bizDataList = changeTransSalaryDepemp(recordMap, markedBizDataCodes, bizDataList);
        // 更新业务批次计算失败数
        recordErrorCaseTranSalary(recordMap, operateType, allBizDataCodes);
        return bizDataList;
    }
    
    /**
     * Returns caseRelationMap with the batch outcomes appended to its result list. Its success
     * flag is the one tranSalaryRelationData set, which is always TRUE, so a failed batch call
     * shows only through its per-code entries with status "0".
     */
    @Override
    public Map<String, Object> synBizData(List<DynamicObject> successBizDatas) {
        // 按生效日期正序
        successBizDatas.sort((o1, o2) -> {
            // Null items or items without an effective date sort after dated ones. For a dated o1
            // against an undated o2, Boolean.compare(false, true) gives -1, so o1 comes first; two
            // undated items compare equal.
            if(o1 == null || o2 == null || o1.getDate("effectivedate")== null || o2.getDate("effectivedate")== null){
                return Boolean.compare(o1 == null || o1.getDate("effectivedate") == null,
                        o2 == null || o2.getDate("effectivedate") == null);
            }
            //正序比较数据生效日期
            return o1.getDate("effectivedate").compareTo(o2.getDate("effectivedate"));
        });
        // 处理一个员工一个业务项目，多条单据需要相互关联的情况
        Map<String, List<DynamicObject>> samePersonItemMap = getSamePersonSameItemBizDatas(successBizDatas);
        // The chained list is sent item by item in date order; originalList holds every item not
        // moved into it and takes the batch path.
        List<DynamicObject> samePersonSameItemBizDatas = samePersonItemMap.get("samePersonItemList");
        successBizDatas = samePersonItemMap.get("originalList");
        LOGGER.info("samePersonSameItemBizDatas size : {}", samePersonSameItemBizDatas.size());
        LOGGER.info("originalList size : {}", successBizDatas.size());
        
        Map<String, Object> caseRelationMap = tranSalaryRelationData(samePersonSameItemBizDatas);
        Map<String, Object> caseNoRelationMap = tranSalaryNoRelationData(successBizDatas);
        // 合并执行结果
        mergeResult(caseRelationMap, caseNoRelationMap);
        return caseRelationMap;
    }
    
    /**
     * Groups by employee assignment id and then by business item id. groupingBy keeps encounter
     * order, so each group stays sorted by effective date from synBizData. Groups run one after
     * another with one shared statusTable, which is flushed in a single updateTransSalaryStatus
     * call after all of them.
     */
    private Map<String, Object> tranSalaryRelationData(List<DynamicObject> bizDataList) {
        Map<String, Object> result = new HashMap<>();
        result.put("success", Boolean.TRUE);  
        Map<Long,Map<Long,List<DynamicObject>>> maps = bizDataList.stream()  
                .collect(Collectors.groupingBy(bizData -> bizData.getLong("empposorgrel.id"),Collectors.groupingBy(bizData -> bizData.getLong("bizitem.id"))));
        List<List<DynamicObject>> groupList = new ArrayList<>();
        
        Set<Entry<Long, Map<Long, List<DynamicObject>>>> entrySet = maps.entrySet();
        Iterator<Entry<Long, Map<Long, List<DynamicObject>>>> it = entrySet.iterator();
        while (it.hasNext()) {
            Entry<Long, Map<Long, List<DynamicObject>>> tempMap = it.next();
            Map<Long, List<DynamicObject>> groupMap = tempMap.getValue();
            
            Set<Entry<Long, List<DynamicObject>>> groupEntrySet = groupMap.entrySet();
            Iterator<Entry<Long, List<DynamicObject>>> groupIt = groupEntrySet.iterator();
            while (groupIt.hasNext()) {
                Entry<Long, List<DynamicObject>> findMap = groupIt.next();
                groupList.add(findMap.getValue());
            }
        }
        
        Table<String,String,String> statusTable = HashBasedTable.create();  //bizdatacode,applyno,newStatus
        // A serialisation failure while logging aborts the whole call with a RuntimeException,
        // before any item is sent.
        try {
            LOGGER.info("groupList is : {}", SWCJSONUtils.toString(groupList));
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        for (List<DynamicObject> sameGIList: groupList){
            Map<String, Object> returnMap = tranSalaryRelationDataByGroup(sameGIList, statusTable);
            mergeResult(result, returnMap);
        }
        
        BizDataBillEntryHelper.updateTransSalaryStatus(statusTable);
        
        return result;
    }
    
    /**
     * Appends subMap's result list to totalMap's, creating either list when absent, and writes it
     * back under RESULT. Other keys, such as success, keep totalMap's values. Example: a total
     * with 2 entries and a sub with 3 leaves 5 in totalMap.
     */
    private void mergeResult(Map<String, Object> totalMap, Map<String, Object> subMap) {
        @SuppressWarnings("unchecked")
        List<Map<String, Object>> totalList = totalMap.get(RESULT) == null ? new ArrayList<>(10) : (List<Map<String, Object>>)totalMap.get(RESULT);
        @SuppressWarnings("unchecked")
        List<Map<String, Object>> subResultList = subMap.get(RESULT) == null ? new ArrayList<>(10) : (List<Map<String, Object>>)subMap.get(RESULT);
        if (subResultList != null) {
            totalList.addAll(subResultList);
        }            
        totalMap.put(RESULT, totalList);
    }
    
    /**
     * @param bizDataList 业务数据
     * @param statusTable 返回模型和单据状态
     * @return 执行返回结果
     */
    public Map<String, Object> tranSalaryRelationDataByGroup(List<DynamicObject> bizDataList, Table<String,String,String> statusTable) {
        Map<String, Object> result = new HashMap<>();
        result.put("success", Boolean.TRUE);  
        List<Map<String, Object>> list = new ArrayList<>(10);
        result.put(RESULT, list);
        
        LOGGER.info("bizDataList size : {}", bizDataList.size());
        try {
            LOGGER.info("bizDataList is : {}", SWCJSONUtils.toString(bizDataList));
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        // Each item is sent alone, in list order. A reply whose first result has a status other
        // than "1" is recorded, every later item gets a status "0" entry with errorcode -1, and
        // the loop ends. Example: with three items and the second failing, the list holds the
        // second's reply entry plus one entry for the third. A null reply, or one whose success is
        // not "true", records nothing, and the next item is sent.
        for (int index = 0; index < bizDataList.size(); index++) {
            DynamicObject bizData = bizDataList.get(index);
            Map<String, Object> objectMap = new HashMap<>(16);
            // 业务数据调用业务中心合并接口，遇到报错跳出循环
            Map<String, Object> returnMap = invokeAddBizData(objectMap, bizDataList, index);
            if (returnMap != null && "true".equals(returnMap.get("success").toString())) {
                List<Map<String, Object>> resultAddList = (List<Map<String, Object>>)returnMap.get(RESULT);
                Map<String, Object> resultMap = null;
                if (!CollectionUtils.isEmpty(resultAddList)) {
                    resultMap = resultAddList.get(0);
                }
                if (resultMap != null) {
                    // Only status "1" counts as success; any other status ends this chain.
                    if (!"1".equals(resultMap.get(STATUS))) {
                        objectMap.put(BIZDATACODE, resultMap.get(BIZDATACODE));
                        objectMap.put(STATUS, resultMap.get(STATUS));
                        long calPeriodId = bizData.getLong("calperiod.id");
                        // The item's own calculation period wins; the interface's period is used
                        // only when the item has none (id 0).
                        objectMap.put(CALPERIODID, calPeriodId == 0 ? resultMap.get(CALPERIODID) : calPeriodId);
                        objectMap.put("calpayrollid", resultMap.get("calpayrollid"));
                        objectMap.put("salaryfileid", resultMap.get("salaryfileid"));
                        objectMap.put(ERRORCODE, resultMap.get(ERRORCODE));
                        list.add(objectMap);
                        LOGGER.info("setErrorDataAfterFail04");
                        // Starts at index + 1 so the failed item is not listed twice, and each
                        // skipped entry points back to it through relationbizdatacode.
                        setErrorDataAfterFail(list, objectMap, bizDataList, index + 1, -1);
                        break;
                    }
                    objectMap.put(BIZDATACODE, resultMap.get(BIZDATACODE));
                    objectMap.put(STATUS, resultMap.get(STATUS));
                    long calPeriodId = bizData.getLong("calperiod.id");
                    objectMap.put(CALPERIODID, calPeriodId == 0 ? resultMap.get(CALPERIODID) : calPeriodId);
                    objectMap.put("calpayrollid", resultMap.get("calpayrollid"));
                    objectMap.put("salaryfileid", resultMap.get("salaryfileid"));
                    objectMap.put(ERRORCODE, resultMap.get(ERRORCODE));
                    list.add(objectMap);
                    // Each success is written locally at once, so earlier successes in a chain
                    // stay saved even when a later item fails.
                    updateDataInmidately(bizData.getLong("id"), objectMap,statusTable);
                }
            }
        }
        return result;
    }
    
    /**
     * Reloads the item by id and saves status "3" with the period, payroll group and salary file
     * returned by the interface. It also clears the error message and stamps the calculation time.
     * Only items whose submission flag is "1" are queued in statusTable for the bill write-back,
     * and a missing record is skipped without error.
     */
    private void updateDataInmidately(Long bizDataId, Map<String, Object> objectMap, Table<String,String,String> statusTable) {
        DynamicObject nowData = HPDIDataServiceHelper.HPDI_BIZDATA_HELPER.queryOne(
                "bizdatastatus,calperiod,errormsg,calsalarydate,payrollgrp,salaryfile,bizdatacode,applyno,submission",
                bizDataId);
        if (nowData != null) {
            nowData.set("bizdatastatus", "3");
            nowData.set("calperiod", objectMap.get(CALPERIODID));
            nowData.set("payrollgrp", objectMap.get("calpayrollid"));
            nowData.set("salaryfile", objectMap.get("salaryfileid"));
            nowData.set("errormsg", null);
            nowData.set("calsalarydate", new Date());
            HPDIDataServiceHelper.HPDI_BIZDATA_HELPER.updateOne(nowData);
            
            if ("1".equals(nowData.getString("submission"))) {
                statusTable.put(nowData.getString("bizdatacode"), nowData.getString("applyno"), nowData.getString("bizdatastatus"));
            }
        }
    }
    
    /**
     * Shortens the related earlier item only when its salary file id equals the salaryfileid the
     * interface returned. It saves a history row (operatetype "1") with the old and new expiry,
     * then sets the related item's expiry to the day before the new item's effective date and
     * relationrecord to "A". Example: a new item effective on the 10th gives the related item an
     * expiry on the 9th. The new item is then marked done with a fresh table, so nothing is queued
     * for bill write-back here.
     */
    public void recordLogAndUpdateLocalData(DynamicObject relationObj, DynamicObject bizDataDy, Map<String, Object> objectMap) {
        DynamicObject salaryFile = relationObj.getDynamicObject("salaryfile");
        Long returnSalaryFileId = MapUtils.getLong(objectMap, "salaryfileid");
        LOGGER.info(MessageFormat.format("returnSalaryFileId: {0}", returnSalaryFileId));
        if (null != salaryFile) {
            LOGGER.info(MessageFormat.format("relate salaryFileId: {0}", salaryFile.get("id")));
        }
        
        if (null != salaryFile && null != returnSalaryFileId && returnSalaryFileId.equals(salaryFile.getLong("id"))) {
            LOGGER.info("********update relationBizData expirydate*******");
            // update history
            SWCDataServiceHelper hisHelper = HPDIDataServiceHelper.HPDI_BIZDATAOPERATEHIS_HELPER;
            
            DynamicObject bizDataHis = hisHelper.generateEmptyDynamicObject();
            bizDataHis.set("empposorgrel", bizDataDy.get("empposorgrel.id"));
            bizDataHis.set("bizitem", bizDataDy.get("bizitem.id"));
            bizDataHis.set("currentbizdatacode", relationObj.getString("bizdatacode"));
            bizDataHis.set("operatebizdatacode", bizDataDy.getString("bizdatacode"));
            bizDataHis.set("beforupdatedate", relationObj.getDate("expirydate"));
            bizDataHis.set("afterupdatedate", SWCDateTimeUtils.addDay(bizDataDy.getDate("effectivedate"), -1L));
            bizDataHis.set("operatetype", "1");
            bizDataHis.set("operater", RequestContext.get().getCurrUserId());
            bizDataHis.set("operatetime", new Date());
            bizDataHis.set("bizdata", bizDataDy.getPkValue());
            hisHelper.saveOne(bizDataHis);
            // update local biz data
            relationObj.set("expirydate", SWCDateTimeUtils.addDay(bizDataDy.getDate("effectivedate"), -1L));
            relationObj.set("relationrecord", "A");
            HPDIDataServiceHelper.HPDI_BIZDATA_HELPER.updateOne(relationObj);
        }
        updateDataInmidately(bizDataDy.getLong("id"), objectMap, HashBasedTable.create());
    }
    
    /**
     * Adds one failure entry for each item from index to the end of the list, each with status
     * "0", the given errorCode and relationbizdatacode set to the failed item's code. An index at
     * or past the list size adds nothing.
     */
    public void setErrorDataAfterFail(List<Map<String, Object>> list, Map<String, Object> objectMap, List<DynamicObject> bizDataList, int index, int errorCode) {
        for (int indexT = index; indexT < bizDataList.size(); indexT++) {
            Map<String, Object> tmpMap = new HashMap<>(16);
            tmpMap.put(BIZDATACODE, bizDataList.get(indexT).getString("bizdatacode"));
            tmpMap.put(STATUS, "0");
            tmpMap.put(ERRORCODE, errorCode);
            tmpMap.put(RELATION_BIZ_DATA_CODE, objectMap.get(BIZDATACODE));
            list.add(tmpMap);
            LOGGER.info(MessageFormat.format("tmpMap:{0}", JSON.toJSONString(tmpMap)));
        }
    }
    
    /**
     * Asks the interface to end the related item's validity (bsled) on the day before bizDataDy's
     * effective date. The single data row carries the related item's code and business item id.
     */
    public Map<String, Object> invokeUpdateBizData(DynamicObject relationObj, DynamicObject bizDataDy) {
        // update intf
        Map<String, Object> updateRequestMap = new HashMap<>(16);
        updateRequestMap.put("opsystem", "hpdi");
        List<Map<String, Object>> dataList = new ArrayList<>();
        Map<String, Object> codeMap = new HashMap<>();
        codeMap.put("bizdatacode", relationObj.getString("bizdatacode"));
        codeMap.put("bizitemid", relationObj.getLong("bizitem.id"));
        // 业务数据的纳入有效日期-1
        codeMap.put("bsled", SWCDateTimeUtils.addDay(bizDataDy.getDate("effectivedate"), -1L));
        dataList.add(codeMap);
        updateRequestMap.put("data", dataList);
        LOGGER.info(MessageFormat.format("updateRequestMap:{0}", JSON.toJSONString(updateRequestMap)) );
        return HPDIServiceUtils.updateBlsed(updateRequestMap);
    }
    
    /**
     * Sends only the item at index as an add request (operate "1"). Match rule "2" routes it to
     * the salary-file interface and any other rule to the general sync interface; the reply is
     * returned unchanged.
     */
    private Map<String, Object> invokeAddBizData(Map<String, Object> objectMap, List<DynamicObject> bizDataList, int index) {
        Map<String, Object> requestMap = new HashMap<>(16);
        requestMap.put("operate", "1");
        requestMap.put("opsystem", "hpdi");
        List<Map<String, Object>> list = new ArrayList<>(1);
        list.add(initFieldColumnRequestMap(bizDataList.get(index)));
        requestMap.put("data", list);
        LOGGER.info(String.valueOf(JSON.toJSON(requestMap)));
        Map<String, Object> relationResult;
        if("2".equals(bizDataList.get(index).getString("matchrule"))){
            LOGGER.info("**********invoke synBizDataBySalaryFile*********");
            relationResult = HPDIServiceUtils.synBizDataBySalaryFile(requestMap);
        }else {
            LOGGER.info("**********invoke synBizData*********");
            relationResult = HPDIServiceUtils.synBizData(requestMap);
        }
        LOGGER.info(String.valueOf(JSON.toJSON(relationResult)));
        return relationResult;
    }
    
    /**
     * Builds the interface row for one item: fixed keys first, then one key per entity field. A
     * basedata field is sent as its key plus "id" with the referenced id, so field bizitem becomes
     * bizitemid holding bizitem.id; other fields keep their name and value. Because of the
     * containsKey check, keys set earlier, such as batchcode, bsed or employeeid, are never
     * replaced by the field loop.
     */
    private Map<String, Object> initFieldColumnRequestMap(DynamicObject bizDataDy) {
        Map<String, Object> result = new HashMap<>(16);
        // 申请单编码
        result.put("batchcode", bizDataDy.getString("applyno"));
        // 调用tpl不要查，直接从单据取
        result.put("bizdataaccesstplid", bizDataDy.getLong("bizitemgroup.id"));
        // 薪酬福利状态为例外数据
        result.put("datasources", "3");
        // 来源系统
        result.put("srcsystem", "hpdi");
        result.put("bsed", bizDataDy.getDate("effectivedate"));
        result.put("bsled", bizDataDy.getDate("expirydate"));
        // 员工、任职经历id
        Long employeeId = (Long)bizDataDy.getLong("empposorgrel.employee.id");
        result.put("employeeid", employeeId);
        Long depEmpId = (Long)bizDataDy.getLong("depemp.id");
        result.put("depempid", depEmpId);
        
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(bizDataDy.getDataEntityType()
                .getName());
        Map<String, IDataEntityProperty> fieldTypeMap = mainEntityType.getFields();
        for(Map.Entry<String, IDataEntityProperty> field : fieldTypeMap.entrySet()){
           String propkey = field.getKey();
           String idkey = field.getKey();
           String getValkey = field.getKey();
           // 若匹配的属性为基础资料，则刷入属性ID IDataEntityProperty
           if(field.getValue() instanceof BasedataProp){
               idkey = propkey + "id";
               getValkey = propkey + ".id";
           }
           if (!result.containsKey(idkey)) {
               result.put(idkey, bizDataDy.get(getValkey));
           }
        }
        DynamicObject salaryFile = bizDataDy.getDynamicObject("salaryfile");
        if (!SWCObjectUtils.isEmpty(salaryFile)) {
            // Written unconditionally, so it replaces any salaryfileid the field loop produced;
            // for match rule "2" this is the file matchSalaryFile set on the item in memory.
            result.put("salaryfileid",salaryFile.getLong("id"));
        }
        return result;
    }
    
    /**
     * Splits the batch by match rule, sends each side in one call and concatenates their result
     * lists. success is true when at least one call reported success. An empty list returns
     * success TRUE with no result key, which mergeResult treats as an empty list.
     */
    private Map<String, Object> tranSalaryNoRelationData(List<DynamicObject> bizDataList) {
        Map<String, Object> result = new HashMap<>(16);
        if (CollectionUtils.isEmpty(bizDataList)) {
            result.put("success", Boolean.TRUE);
            return result;
        }
        // The key is true for match rule "2"; either side may be absent from the map, and an
        // absent side makes no call.
        Map<Boolean, List< DynamicObject>> listMap = bizDataList.stream().collect(Collectors.groupingBy(bizData -> "2".equals(bizData.getString("matchrule"))));
        List<Map<String, Object>> customList = new ArrayList<>(bizDataList.size());
        boolean success = false;
        if (!CollectionUtils.isEmpty(listMap.get(false))) {
            Map<String, Object> res = tranSalaryNoRelationData(listMap.get(false), false);
            // 合并执行结果
            customList.addAll((List<Map<String, Object>>)res.get(RESULT));
            success = (Boolean)res.get("success") || success;
            LOGGER.info("**********transSalaryNoRelationData by depemp size: {}", customList.size());
        }
        if (!CollectionUtils.isEmpty(listMap.get(true))) {
            Map<String, Object> res = tranSalaryNoRelationData(listMap.get(true), true);
            // 合并执行结果
            customList.addAll((List<Map<String, Object>>)res.get(RESULT));
            success = (Boolean)res.get("success") || success;
            LOGGER.info("**********transSalaryNoRelationData by salaryFile size: {}",
                    ((List<Map<String, Object>>)res.get(RESULT)).size());
        }
        result.put("success", success);
        result.put(RESULT, customList);
        return result;
    }
    
    /**
     * @param bizDataList bizDataList
     * @param bySalaryFile 是否从指定档案执行异动
     * @return 执行异动结果
     */
    private Map<String, Object> tranSalaryNoRelationData(List<DynamicObject> bizDataList, boolean bySalaryFile) {
        Map<String, Object> requestMap = new HashMap<>(16);
        requestMap.put("operate", "1");
        requestMap.put("opsystem", "hpdi");
        Set<Long> bizDataRecordIds = new HashSet<>(16);
        List<Map<String, Object>> recordParamList = new ArrayList<>(10);
        List<Map<String, Object>> paramList = new ArrayList<>(10);
        // Every item becomes a row under "data", tagged with its bizdatarecord id; the distinct
        // record ids are collected for the "data_record" part.
        for (DynamicObject bizDataDy : bizDataList) {
            Map<String, Object> paramMap = initFieldColumnRequestMap(bizDataDy);
            paramList.add(paramMap);
            Long bizDataRecordId = (Long)bizDataDy.getLong("bizdatarecord.id");
            paramMap.put("bizdatarecord", bizDataRecordId);
            bizDataRecordIds.add(bizDataRecordId);
        }
        if (!CollectionUtils.isEmpty(bizDataRecordIds)) {
            Map<Long, Long> sfMap = new HashMap<>(bizDataRecordIds.size());
            // 从指定档案执行异动数据构造sfMap
            if(bySalaryFile){
                sfMap = paramList.stream().collect(
                        Collectors.toMap(param -> (Long) param.get("bizdatarecord"), param -> (Long) param.get("salaryfileid"), (k1, k2) -> k1));
            }
                
            QFilter qFilter = new QFilter("id", "in", bizDataRecordIds);
            MainEntityType mainEntityType = EntityMetadataCache
                    .getDataEntityType(HPDIDataServiceHelper.HPDI_BIZDATARECORD_HELPER.getEntityName());
                    
            // Queries id, the item group's calculation period type and every field the helper
            // lists for the record entity, so initRecordFieldColumnRequestMap can copy each of
            // them.
            String allFilelds = String.join(",", SWCHisBaseDataHelper.getFields(mainEntityType));
            String selectProperties = "id, bizitemgroup.calperiodtype.id, " + allFilelds;
            DynamicObject[] bizDataRecordArray = HPDIDataServiceHelper.HPDI_BIZDATARECORD_HELPER
                    .query(selectProperties, new QFilter[] {qFilter});
            for (DynamicObject bizDataRecord : bizDataRecordArray) {
                Map<String, Object> recordParam = initRecordFieldColumnRequestMap(bizDataRecord);
                if (bySalaryFile)
                    recordParam.put("salaryfileid", sfMap.get((Long)bizDataRecord.getLong("id")));
                recordParamList.add(recordParam);
            }
        }
        requestMap.put("data", paramList);
        requestMap.put("data_record", recordParamList);
        Map<String, Object> result;
        if(bySalaryFile) {
            result = HPDIServiceUtils.synBizDataBySalaryFile(requestMap);
        }else {
            result = HPDIServiceUtils.synBizData(requestMap);
        }
        
        // When the call fails as a whole, its result list is replaced by one entry per sent item
        // with status "0" and errorcode 0, so the caller still gets an outcome for every code.
        if ("false".equals(result.get("success").toString())) {
            List<Map<String, Object>> coustomList = new ArrayList<>(bizDataList.size());
            for(DynamicObject bizData : bizDataList) {
                Map<String, Object> tempMap = Maps.newHashMapWithExpectedSize(3);
                tempMap.put("bizdatacode", bizData.getString("bizdatacode"));
                tempMap.put("status", "0");
                tempMap.put("errorcode", 0);
                coustomList.add(tempMap);
            }
            result.put("result", coustomList);
        }
        return result;
    }
    
    /**
     * Chooses the items to send one at a time. personItemMap keeps one business item per employee
     * assignment, the first in date order. If more than one item has that pair and bizitem cycle
     * "1", those items move to samePersonItemList, and every item with the pair, whatever its
     * cycle, leaves the batch list. Example: three cycle-"1" items of one assignment and item move
     * out, while a lone one stays in originalList.
     */
    private Map<String, List<DynamicObject>> getSamePersonSameItemBizDatas(List<DynamicObject> successBizDatas) {
        Map<String, List<DynamicObject>> result = Maps.newHashMapWithExpectedSize(2);
        List<DynamicObject> samePersonItemList = new ArrayList<>(10);
        Map<Long, Long> personItemMap = successBizDatas.stream().collect(
                Collectors.toMap(obj -> obj.getLong("empposorgrel.id"), obj -> obj.getLong("bizitem.id"), (k1, k2) -> k1));
        Set<Map.Entry<Long, Long>> entrySet = personItemMap.entrySet();
        Iterator<Map.Entry<Long, Long>> it = entrySet.iterator();
        List<String> existsList = new ArrayList<>(10);
        while (it.hasNext()) {
            Map.Entry<Long, Long> next = it.next();
            Long personID = next.getKey();
            Long itemID = next.getValue();
            String comBineStr = personID + "_" + itemID;
            if(!existsList.contains(comBineStr)) {
                existsList.add(personID + "_" + itemID);
            }
            List<DynamicObject> filterList = successBizDatas.stream().filter(
                    obj -> obj.getLong("empposorgrel.id") == personID && obj.getLong("bizitem.id") == itemID && SWCStringUtils.equals(obj.getString("bizitem.cycle"), "1"))
                .collect(Collectors.toList());
            if (filterList != null && filterList.size() > 1) {
                samePersonItemList.addAll(filterList);
                // 移除掉该员工一个业务项目多条单据，非此部分单据调薪
                successBizDatas = successBizDatas.stream().filter(
                        obj -> obj.getLong("empposorgrel.id") != personID || obj.getLong("bizitem.id") != itemID)
                    .collect(Collectors.toList());
            }
        }
        List<DynamicObject> originalList = successBizDatas;
        result.put("originalList", originalList);
        result.put("samePersonItemList", samePersonItemList);
        return result;
    }
    
    /**
     * Replaces the inherited filter list with four filters in this order: common pre-data,
     * before-date, effective-data-use and BizDataTransSalaryCODFilter.
     */
    @Override
    @SuppressWarnings("unchecked")
    protected void initValidateFilter() {
        super.bizDataFilters = Lists.newArrayListWithCapacity(2);
        super.bizDataFilters.add(new BizDataTransCommPreDataFilter());
        super.bizDataFilters.add(new BizDataBeforeDateFilter());
        super.bizDataFilters.add(new BizDataEffectiveDataUseFilter());
        super.bizDataFilters.add(new BizDataTransSalaryCODFilter());
    }
    
    /**
     * Uses the same field mapping as initFieldColumnRequestMap, but for a record. The record id
     * goes under bizdatarecord and no salaryfileid is set; the salary-file path adds that
     * afterwards from sfMap.
     */
    private Map<String, Object> initRecordFieldColumnRequestMap(DynamicObject bizDataRecord) {
        Map<String, Object> result = new HashMap<>(16);
        // 业务数据
        result.put("datasources", "3");
        result.put("srcsystem", "hpdi");
        result.put("bizdatarecord", bizDataRecord.getLong("id"));
        result.put("batchcode", bizDataRecord.getString("applyno"));
        result.put("bizdataaccesstplid", bizDataRecord.getLong("bizitemgroup.id"));
        result.put("bsed", bizDataRecord.getDate("effectivedate"));
        result.put("bsled", bizDataRecord.getDate("expirydate"));
        // 员工、任职经历id
        Long employeeId = (Long)bizDataRecord.getLong("empposorgrel.employee.id");
        result.put("employeeid", employeeId);
        Long depEmpId = (Long)bizDataRecord.getLong("depemp.id");
        result.put("depempid", depEmpId);
        
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(bizDataRecord.getDataEntityType()
                .getName());
        Map<String, IDataEntityProperty> fieldTypeMap = mainEntityType.getFields();
        for(Map.Entry<String, IDataEntityProperty> field : fieldTypeMap.entrySet()){
           String propkey = field.getKey();
           String idkey = field.getKey();
           String getValkey = field.getKey();
           // 若匹配的属性为基础资料，则刷入属性ID IDataEntityProperty
           if(field.getValue() instanceof BasedataProp){
               idkey = propkey + "id";
               getValkey = propkey + ".id";
           }
           if (!result.containsKey(idkey)) {
               result.put(idkey, bizDataRecord.get(getValkey));
           }
        }
        return result;
    }
    
    /**
     * Runs the before-add extension on the remaining items. The plugin gets the list plus a return
     * list that defaults to the same list, and may report failures in an error map keyed by item
     * id. Failed items are saved with status "4", and each failed code not yet marked adds to the
     * "othernum" counter of its apply number. The plugin's return list is what is passed on.
     */
    private List<DynamicObject> changeTransSalaryDepemp(Map<String, DynamicObject> recordMap,
            Set<String> markedBizDataCodes, List<DynamicObject> bizDataList) {
        
        if(CollectionUtils.isEmpty(bizDataList)) {
            return bizDataList;
        }
        
        // Built before the plugin runs, so updateBizDataCalFailed writes back each item's match
        // rule as it was on entry.
        Map<Long, String> matchRuleMap = bizDataList.stream()
                .collect(Collectors.toMap(dy -> dy.getLong("id"), dy -> dy.getString("matchrule"), (k1, k2) -> k1));
        
        BizDataTransSalaryArgs args = new BizDataTransSalaryArgs();

        args.setBizDataList(bizDataList);
        
        // 默认返回所有
        args.setReturnBizDataList(bizDataList);
        
        invokeChangeDepempBeforeTransSalary(args);
        
        Map<Long, String> errorMap = args.getErrorMap();
        
        updateBizDataCalFailed(errorMap, matchRuleMap);
        
        // With no errors, the return list goes on untouched and nothing is counted.
        if (null == errorMap || errorMap.isEmpty()) {
            return args.getReturnBizDataList();
        }
        
        Map<Long, DynamicObject> bizDataMap = bizDataList.stream()
                .collect(Collectors.toMap(dy -> dy.getLong("id"), dy -> dy, (k1, k2) -> k1));
        // 从errorMap中抽离出异动部分插件中计算失败数
        for (Entry<Long, String> entry : errorMap.entrySet()) {
            DynamicObject bizData = bizDataMap.get(entry.getKey());
            // Error ids for items outside the incoming list are skipped for counting, though
            // updateBizDataCalFailed has already marked them failed.
            if(SWCObjectUtils.isEmpty(bizData)) {
                continue;
            }
            String bizDataCode = bizData.getString("bizdatacode");
            if (markedBizDataCodes.contains(bizDataCode)) {
                continue;
            }
            initRecordMap(bizData.getString("applyno"), recordMap, "othernum");
            markedBizDataCodes.add(bizDataCode);
        }
        
        return args.getReturnBizDataList();
    }

    /**
     * Finds the salary file for each item with match rule "2" and removes every such item still
     * left without one from bizDataList, which the caller owns. Items without bizdatadim fail at
     * once. The rest are matched by person and payroll group through the interface, and the match
     * extension may then set files or add errors. Failures are saved with status "4", and each
     * failed code counts once, under "othernum" for missing bizdatadim or "notmatchfilenum"
     * otherwise.
     */
    @SuppressWarnings("unchecked")
    private void matchSalaryFile(Map<String, DynamicObject> recordMap, Set<String> markedBizDataCodes,
            List<DynamicObject> bizDataList) {
        // 只处理需要匹配薪资档案的业务数据
        List<DynamicObject> waitMatchList = bizDataList.stream()
                .filter(dy -> "2".equals(dy.getString("matchrule"))).collect(Collectors.toList());
        if (CollectionUtils.isEmpty(waitMatchList)) {
            return;
        }
        
        Map<Long, String> matchRuleMap = waitMatchList.stream()
                .collect(Collectors.toMap(dy -> dy.getLong("id"), dy -> dy.getString("matchrule"), (k1, k2) -> k1));
        
        // 记录匹配薪资档案计算失败信息
        Map<Long, String> errorMap = new HashMap<>(waitMatchList.size());

        // 匹配过程中，若单据的业务数据维度为空，则暂不处理
        List<DynamicObject> noPayrollGrpList = new ArrayList<>(10);

        // Items with a bizdatadim stay for matching; the others are failed now and counted under
        // othernum.
        for (DynamicObject bizData : waitMatchList) {
            if (!SWCObjectUtils.isEmpty(bizData.getDynamicObject("bizdatadim"))) {
                continue;
            }
            noPayrollGrpList.add(bizData);
            // 记录业务失败原因
            errorMap.put(bizData.getLong("id"), HPDIResMgrBusiness.getMsgOfNoBizDataDim());
            String bizDataCode = bizData.getString("bizdatacode");
            if (markedBizDataCodes.contains(bizDataCode)) {
                continue;
            }
            initRecordMap(bizData.getString("applyno"), recordMap, "othernum");
            markedBizDataCodes.add(bizDataCode);
        }
        waitMatchList.removeAll(noPayrollGrpList);

        // bizDataMap groups items by code so a reply row can be applied to all items sharing that
        // code, while one param row is still added per item.
        Map<String, List<DynamicObject>> bizDataMap = new HashMap<>(waitMatchList.size());
        List<Map<String, Object>> params = new ArrayList<>(waitMatchList.size());
        // 组参
        for (DynamicObject bizData : waitMatchList) {
            String bizDataCode = bizData.getString("bizdatacode");
            List<DynamicObject> subList = bizDataMap.get(bizDataCode);
            if (null == subList) {
                subList = new ArrayList<>(10);
                bizDataMap.put(bizDataCode, subList);
            }
            Map<String, Object> param = new HashMap<>(16);
            param.put("person", bizData.getLong("empposorgrel.person.id"));
            param.put("payrollgrp", bizData.getLong("bizdatadim.payrollgroup.id"));
            params.add(param);
            param.put("bizdatacode", bizDataCode);
            subList.add(bizData);
        }
        
        // 调用业务中心matchSalaryFileByPerson, 匹配归属薪资体系下的人员薪资档案
        List<Map<String, Object>> result = new ArrayList<>(params.size());
        // On any interface error, every remaining item gets the interface-failure message and
        // result stays empty. The loop below then does nothing, and all these items fail unless
        // the extension sets a file.
        try {
            result = HPDIServiceUtils.matchSalaryFileByPerson(params);
        } catch (Exception e) {
            LOGGER.error("AddTransSalaryService-matchSalaryFileByPerson error:", e);
            // 此时将未完成判断的业务数据挂起，记录失败原因待下次执行
            waitMatchList.forEach(dy -> errorMap.put(dy.getLong("id"), HPDIResMgrBusiness.getMsgOfInvokeItfFail()));
        }
        
        // queryRowCount picks the case: 0 means no file found, 2 means more than one, and 1 sets
        // the first matched file on every item with that code. Any other count sets nothing here.
        for (Map<String, Object> record : result) {
            int queryRowCount = (int)record.get("queryRowCount");
            List<DynamicObject> subList = bizDataMap.get(record.get("bizdatacode"));
            if (queryRowCount == 0) {
                // 未匹配部分记录失败原因，待下次执行
                LOGGER.info("***********error: not match salaryFile. bizdatacode: {}", subList.get(0).getString("bizdatacode"));
                subList.forEach(dy -> errorMap.put(dy.getLong("id"), BizDataFailStatusEnum.FAILSTATUS_1032.getDesc()));
                continue;
            }
            
            // 过滤匹配多个薪资档案的部分
            if (queryRowCount == 2) {
                LOGGER.info("***********error:match more salaryFile. bizdatacode: {}", subList.get(0).getString("bizdatacode"));
                subList.forEach(dy -> errorMap.put(dy.getLong("id"), BizDataFailStatusEnum.FAILSTATUS_1033.getDesc()));
                continue;
            }
            
            // 赋值
            if (queryRowCount == 1) {
                // 此步剔除掉了多个薪资档案，没法取第一个最大开始日期的，因为需要多一个日期参数，故未考虑。
                subList.forEach(dy -> dy.set("salaryfile", ((List<DynamicObject>)record.get("matchSalaryFiles")).get(0)));
            }
        }
        // The extension sees only items that passed the bizdatadim check. It can set salaryfile
        // itself, and errors it returns replace earlier messages for the same ids.
        BizDataMatchSalaryFileArgs args = new BizDataMatchSalaryFileArgs();

        args.setBizDataList(waitMatchList);

        invokeMatchAndSetSalaryFile(args);
        
        Map<Long, String> returnErrorMap = args.getErrorMap();
        if(null != returnErrorMap) {
            errorMap.putAll(returnErrorMap);
        }
        
        // 本次未匹配到薪资档案、暂未计算的业务数据
        List<DynamicObject> failList = waitMatchList.stream().filter(dy -> SWCObjectUtils.isEmpty(dy.get("salaryfile")) )
                .collect(Collectors.toList());
        
        // failList is judged after the extension, so an item the extension gave a file does not
        // fail even if the interface reported an error for it.
        failList.addAll(noPayrollGrpList);
        
        Map<Long, DynamicObject> failMap = failList.stream()
                .collect(Collectors.toMap(dy -> dy.getLong("id"), dy -> dy, (k1, k2) -> k1));
        
        // 从errorMap中抽离出未做判断的业务数据，更新薪酬计算失败数并移除掉多执行的失败信息
        Iterator<Map.Entry<Long, String>> iterator = errorMap.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<Long, String> entry = iterator.next();
            if (!failMap.containsKey(entry.getKey())) {
                iterator.remove();
                continue;
            }
            DynamicObject bizData = failMap.get(entry.getKey());
            if(SWCObjectUtils.isEmpty(bizData)) {
                continue;
            }
            String bizDataCode = bizData.getString("bizdatacode");
            if (markedBizDataCodes.contains(bizDataCode)) {
                continue;
            }
            initRecordMap(bizData.getString("applyno"), recordMap, "notmatchfilenum");
            markedBizDataCodes.add(bizDataCode);
        }
        
        // matchRuleMap covers only waitMatchList as it was before removals, and every id left in
        // errorMap is in it, so each failed item keeps match rule "2".
        updateBizDataCalFailed(errorMap, matchRuleMap);

        // 发送到业务中心，只发送匹配完薪资档案的单据
        bizDataList.removeAll(failList);
    }
    
    /**
     * Hands args to the plugin proxy for the beforeAddTransSalary point, created with
     * BizDataTransSalaryExtService as the built-in service. Results come back only through args,
     * as its error map and return list.
     */
    private void invokeChangeDepempBeforeTransSalary(BizDataTransSalaryArgs args) {
        IBizDataTransSalaryExtPlugin extService = new BizDataTransSalaryExtService();
        HRPluginProxy<IBizDataTransSalaryExtPlugin> hrPluginProxy = HRPlugInProxyFactory.create(extService, IBizDataTransSalaryExtPlugin.class,
                "kd.sdk.swc.hpdi.formplugin.extpoint.bizdata.IBizDataTransSalaryExtPlugin#beforeAddTransSalary", null);
        
        hrPluginProxy.callReplaceIfPresent(plugin -> {
            plugin.beforeAddTransSalary(args);
            return null;
        });
    }
    
    /**
     * Hands args to the plugin proxy for the matchAndSetSalaryFile point with
     * BizDataMatchSalaryFileExtService as the built-in service. Salary files are set on the items
     * in args and errors come back in its error map.
     */
    private void invokeMatchAndSetSalaryFile(BizDataMatchSalaryFileArgs args) {
        IBizDataMatchSalaryFileExtPlugin extService = new BizDataMatchSalaryFileExtService();
        HRPluginProxy<IBizDataMatchSalaryFileExtPlugin> hrPluginProxy = HRPlugInProxyFactory.create(extService, IBizDataMatchSalaryFileExtPlugin.class,
                "kd.sdk.swc.hpdi.formplugin.extpoint.bizdata.IBizDataMatchSalaryFileExtPlugin#matchAndSetSalaryFile", null);
        
        hrPluginProxy.callReplaceIfPresent(plugin -> {
            plugin.matchAndSetSalaryFile(args);
            return null;
        });
    }
    
    /**
     * Reloads every id in errorMap and sets status "4", the error text and the match rule from
     * matchRuleMap, which is null when the map lacks the id. It saves the items and passes them to
     * writeBackBizDataStatus. An item with a nonzero bizdatarecord id also marks that record
     * failed with its text and match rule; when several items share a record, the last one loaded
     * decides. A null or empty errorMap does nothing.
     */
    private void updateBizDataCalFailed(Map<Long, String> errorMap, Map<Long, String> matchRuleMap) {
        
        if (null == errorMap || errorMap.isEmpty()) {
            return;
        }
        
        // 更新业务数据的错误信息
        SWCDataServiceHelper bizdataHelper = HPDIDataServiceHelper.HPDI_BIZDATA_HELPER;
        QFilter filter = new QFilter("id", "in", errorMap.keySet());
        DynamicObject[] bizDataArr = bizdataHelper.query("bizdatastatus, errormsg, bizdatarecord.id, matchrule, submission, applyno, bizdatacode",
                new QFilter[] {filter});
        Map<Long, String> recordMap = new HashMap<>(16);
        Map<Long, String> recordMatchRuleMap = new HashMap<>(16);
        for (DynamicObject bizData : bizDataArr) {
            Long bizDataRecordId = (Long)bizData.getLong("bizdatarecord.id");
            bizData.set("matchrule", matchRuleMap.get(bizData.getLong("id")));
            String errorMsg = errorMap.get(bizData.getLong("id"));
            bizData.set("bizdatastatus", "4");
            bizData.set("errormsg", errorMsg);
            bizData.set("matchrule", bizData.get("matchrule"));
            // Record id 0 means the item has no record, so there is nothing to mark there.
            if (0L != bizDataRecordId) {
                recordMap.put(bizDataRecordId, errorMsg);
                recordMatchRuleMap.put(bizDataRecordId, bizData.getString("matchrule"));
            }
        }
        bizdataHelper.update(bizDataArr);

        //写回异动单
        writeBackBizDataStatus(Arrays.asList(bizDataArr));
        
        if (!recordMap.isEmpty()) {
            // 更新业务数据集的错误信息
            SWCDataServiceHelper recordHelper = HPDIDataServiceHelper.HPDI_BIZDATARECORD_HELPER;
            QFilter recordFilter = new QFilter("id", "in", recordMap.keySet());
            DynamicObject[] bizDataRecordArr = recordHelper.query("bizdatastatus, errormsg, matchrule",
                    new QFilter[] {recordFilter});
            for (DynamicObject record : bizDataRecordArr) {
                record.set("bizdatastatus", "4");
                record.set("errormsg", recordMap.get(record.getLong("id")));
                record.set("matchrule", recordMatchRuleMap.get(record.getLong("id")));
            }
            recordHelper.update(bizDataRecordArr);
        }
    }
}
