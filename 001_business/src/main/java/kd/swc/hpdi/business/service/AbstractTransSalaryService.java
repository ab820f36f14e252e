/*
 * Pushes business-data entries to salary calculation and records the outcome on each entry, on its
 * linked business-data record, on the bill entries and in a per-bill error log. transSalary
 * reloads the entries with all fields, sets their match rule, lets the subclass prefilter them,
 * runs the subclass's validation filter chain and saves the result. It then sends the entries that
 * passed to the subclass's synBizData batch by batch and applies each response in updateBizData.
 * recordMap (bill number to error-log object with counters) and markedBizDataCodes are shared
 * through every step, so each failing code is counted at most once per bill. The collected
 * counters are saved once at the end.
 */
package kd.swc.hpdi.business.service;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.swc.hpdi.business.bizdata.enums.OperateStep;
import kd.swc.hpdi.business.bizdata.enums.PresentErrorEnum;
import kd.swc.hpdi.business.bizdata.filter.BizDataFilterChain;
import kd.swc.hpdi.business.bizdata.filter.IBizDataFilter;
import kd.swc.hpdi.business.bizdata.filter.IBizDataFilterRequest;
import kd.swc.hpdi.business.helper.BizDataBillEntryHelper;
import kd.swc.hpdi.business.helper.BizDataHelper;
import kd.swc.hpdi.business.helper.HPDIDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCHisBaseDataHelper;
import kd.swc.hsbp.common.enums.BizDataFailStatusEnum;
import kd.swc.hsbp.common.enums.BizDataStatusEnum;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Template for the push: subclasses supply beforeTransSalary, initValidateFilter (which must fill
 * bizDataFilters) and synBizData, and this class drives the fixed order in which they are called.
 */
public abstract class AbstractTransSalaryService implements ITransSalaryService {
    private static final Log LOGGER = LogFactory.getLog(AbstractTransSalaryService.class);

    /**
     * Columns reloaded in updateBizData; applyno, submission and bizdatarecord must stay in the
     * list because the status table, the error counters and the record write-back read them.
     */
    public static final String SELECT_FIELDS_FOR_HPDI_BIZDATA = "id, calperiod, bizdatastatus, errormsg, transsalaryerror, bizdatacode," +
            "calsalarydate, batchnum, applyno,expirydate,billtype,empposorgrel,empposorgrel.adminorg," +
            "bizitemgroup,bizitem,bizdatadim,relationrecord,payrollgrp,salaryfile, bizdatarecord, overdue, matchrule, updateddesc, submission";
    public static final String KEY_START_DATE = "startdate";
    /**
     * Columns read and rewritten on the linked business-data record by updateBizDataRecord; every
     * field that method sets is in this list.
     */
    public static final String SELECT_FIELDS_FOR_BIZDATARECORD = "id, bizdatastatus, errormsg, calsalarydate, payrollgrp," +
            " salaryfile, batchnum, overdue, matchrule";
    /**
     * 业务数据校验过滤器
     */
    protected List<IBizDataFilter> bizDataFilters;


    /**
     * 推送算薪前的处理
     *
     * @param bizDataList bizDataList
     * @param operateType operateType
     */
    protected abstract List<DynamicObject> beforeTransSalary(List<DynamicObject> bizDataList, String operateType);

    /**
     * The caller's objects only supply id, bizdatacode and bizitemgroup.id; the working list is
     * replaced by a fresh query, so ids not found in the store drop out and the order follows the
     * query result.
     */
    @Override
    public void transSalary(List<DynamicObject> bizDataList, String operateType) {
        // Used only as a tag that ties together the begin and end log lines of one call.
        long currTime = System.currentTimeMillis();
        LOGGER.info("AbstractTransSalaryService.transSalary...{}..begin...bizDataList.size={}...", currTime, bizDataList.size());
        // Keyed by bill number (applyno); each value is an unsaved error-log object whose counter
        // fields initRecordMap increments.
        Map<String, DynamicObject> recordMap = new HashMap<>();
        //本次推送的业务数据编号列表
        List<String> bizDataCodes = new ArrayList<>(10);
        /*
          已经记录过主计划的业务编号
          如果集合中已包含当前自增编号，则说明已经记录过关联的业务数据计划（申请单）的统计信息，不再处理；
          否则，需要累加业务数据计划（申请单）上的对应信息
         */
        Set<String> markedBizDataCodes = new HashSet<>(16);
        // The same helper loads and saves the entries, so the rows saved below are the reloaded
        // objects and not the caller's.
        SWCDataServiceHelper bizDataHelper = HPDIDataServiceHelper.HPDI_BIZDATA_HELPER;

        // 获取业务数据主键
        List<Long> pkIds = new ArrayList<Long>(10);
        //业务项分组
        Set<Long> bizItemGroupIds = new HashSet<>(16);
        // Duplicate group ids collapse in the set, so setBizDataMatchRule queries each group once.
        for (DynamicObject bizDataDy : bizDataList) {
            pkIds.add(bizDataDy.getLong("id"));
            bizDataCodes.add(bizDataDy.getString("bizdatacode"));
            bizItemGroupIds.add(bizDataDy.getLong("bizitemgroup.id"));
        }
        QFilter bizDataFilter = new QFilter("id", "in", pkIds);
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(bizDataHelper.getEntityName());
        // 查询业务数据的全部字段
        String allFilelds = String.join(",", SWCHisBaseDataHelper.getFields(mainEntityType));
        // bizitemgroup.calperiodtype.id is added on top of the entity's own fields, presumably for
        // the subclass or filter steps that read it.
        String selectProperties = "id, bizitemgroup.calperiodtype.id, " + allFilelds;
        DynamicObject[] bizDataArr = bizDataHelper.query(selectProperties, new QFilter[]{bizDataFilter});
        // The fixed-size array view is wrapped in an ArrayList so later steps receive a list that
        // can be resized.
        bizDataList = new ArrayList<>(Arrays.asList(bizDataArr));
        // Runs before beforeTransSalary so the subclass, the filters and the push all see the
        // match rule chosen for this run.
        setBizDataMatchRule(bizDataList, bizItemGroupIds);
        bizDataList = beforeTransSalary(bizDataList, operateType);
        // An empty or null result stops the call before anything is saved or any error log is
        // written.
        if (CollectionUtils.isEmpty(bizDataList)) {
            return;
        }
        LOGGER.info("AbstractTransSalaryService.transSalary...{}..begin...filterChainValidate...bizDataList.size={}...", currTime, bizDataList.size());
        // Marks failing entries in place and may add counters to recordMap and codes to
        // markedBizDataCodes.
        filterChainValidate(bizDataList, recordMap, markedBizDataCodes);
        LOGGER.info("AbstractTransSalaryService.transSalary...{}..end.....filterChainValidate...bizDataList.size={}...", currTime, bizDataList.size());
        // An entry counts as passed when its errormsg is blank; an entry with a message but a
        // different status lands in neither of the two lists.
        List<DynamicObject> successBizDataList = bizDataList.stream().filter(tmpObj -> SWCStringUtils.isEmpty(tmpObj.getString("errormsg")))
                .collect(Collectors.toList());
        List<DynamicObject> failBizDataList = bizDataList.stream().filter(bizData ->
                        BizDataStatusEnum.PUSHED_SALARY_FAIL.getCode().equals(bizData.getString("bizdatastatus"))
                                && !SWCStringUtils.isEmpty(bizData.getString("errormsg")))
                .collect(Collectors.toList());

        // Saves the validation outcome of every entry before any push, so it stays stored even if
        // a push batch throws later.
        bizDataHelper.update(bizDataList.toArray(new DynamicObject[0]));
        writeBackBizDataStatus(failBizDataList);

        // An id of 0 means the entry has no linked record and is skipped.
        Set<Long> allBizDataRecordIds = bizDataList.stream().filter(dy -> dy.getLong("bizdatarecord.id") != 0L).map(dy -> dy.getLong("bizdatarecord.id")).collect(Collectors.toSet());
        LOGGER.info("AbstractTransSalaryService.transSalary...{}..begin...updateBizDataRecord...bizDataList.size={}...", currTime, bizDataList.size());
        updateBizDataRecord(allBizDataRecordIds, bizDataList);
        LOGGER.info("AbstractTransSalaryService.transSalary...{}..end.....updateBizDataRecord...bizDataList.size={}...", currTime, bizDataList.size());
        // Only entries that passed validation are pushed; each inner list becomes one synBizData
        // call.
        List<List<DynamicObject>> bizDataBatch = BizDataHelper.splitBizData(successBizDataList);

        // An exception from any batch sends the items of successBizDataList whose batch has not
        // finished updateBizData through this catch. They are marked failed with the text
        // "code error".
        Set<DynamicObject> finishedBizDatas = Collections.newSetFromMap(new IdentityHashMap<>());
        // The set compares objects by identity rather than by DynamicObject equality, so
        // membership means "this exact object finished" and the catch below can pick out the rest.
        try {
            for (List<DynamicObject> successBizDatas : bizDataBatch) {
                LOGGER.info("AbstractTransSalaryService.transSalary...{}..begin...synBizData...bizDatas.size={}...", currTime, successBizDatas.size());
                // The returned map must carry "result", "success" and "message", which
                // updateBizData reads.
                Map<String, Object> bizDataMap = synBizData(successBizDatas);

                LOGGER.info("AbstractTransSalaryService.transSalary...{}..end.....synBizData...bizDatas.size={}...", currTime, successBizDatas.size());
                LOGGER.info("AbstractTransSalaryService.transSalary...{}..begin...updateBizData...bizDatas.size={}...", currTime, successBizDatas.size());

                updateBizData(bizDataMap, recordMap, markedBizDataCodes);
                // Added only after updateBizData returns, so a batch that throws inside
                // updateBizData is still treated as unfinished.
                finishedBizDatas.addAll(successBizDatas);
                LOGGER.info("AbstractTransSalaryService.transSalary...{}..end.....updateBizData...bizDatas.size={}...", currTime, successBizDatas.size());
            }

        } catch (Exception exception) {
            // Example: with three batches, an exception in the second leaves the first batch as
            // saved and marks every entry of the second and third batches as failed.
            LOGGER.error("AbstractTransSalaryService-transSalary,synBizData_error", exception);
            //记录业务数据关联的业务数据申请单Id集合
            Set<Long> bizDataRecordIds = new HashSet<>(16);
            Table<String, String, String> statusTable = HashBasedTable.create();

            List<DynamicObject> failedBizDatas = successBizDataList.stream()
                    .filter(dy -> !finishedBizDatas.contains(dy)).collect(Collectors.toList());
            for (DynamicObject bizData : failedBizDatas) {
                bizData.set("bizdatastatus", BizDataStatusEnum.PUSHED_SALARY_FAIL.getCode());
                bizData.set("errormsg", "code error");
                String billNo = bizData.getString("applyno");
                String bizDataCode = bizData.getString("bizdatacode");
                // The marked-code check keeps a code that updateBizData already counted before the
                // throw from being counted again.
                if (billNo != null && !markedBizDataCodes.contains(bizDataCode)) {
                    //不存在于错误记录里的，代表是其它错误
                    initRecordMap(billNo, recordMap, "othernum");
                }
                markedBizDataCodes.add(bizDataCode);
                Long bizDataRecordId = bizData.getLong("bizdatarecord.id");
                // getLong gives 0 for an entry without a linked record, so only real record ids
                // are collected.
                if (null != bizDataRecordId && 0 != bizDataRecordId) {
                    bizDataRecordIds.add(bizDataRecordId);
                }
                // 提交标识为1时，同步状态，更新单据
                if ("1".equals(bizData.getString("submission"))) {
                    statusTable.put(bizDataCode, billNo, BizDataStatusEnum.PUSHED_SALARY_FAIL.getCode());
                }

            }
            // Records are rewritten from the failed entries before those entries are saved; both
            // use the same in-memory values.
            updateBizDataRecord(bizDataRecordIds, failedBizDatas);
            HPDIDataServiceHelper.HPDI_BIZDATA_HELPER.update(failedBizDatas.toArray(new DynamicObject[0]));
            if (!failedBizDatas.isEmpty()) {
                LOGGER.info("AbstractTransSalaryService-transSalary, after exception update bizdata:{}", failedBizDatas.get(0).getString("bizdatastatus"));
            }
            // Sends the collected fail statuses to the bill entries in one call.
            BizDataBillEntryHelper.updateTransSalaryStatus(statusTable);
        }
        // Runs on both the normal and the exception path; it writes nothing when no bill gathered
        // an error.
        recordErrorCaseTranSalary(recordMap, operateType, bizDataCodes);

        LOGGER.info("AbstractTransSalaryService.transSalary...{}..end.....bizDataList.size={}...", currTime, bizDataList.size());
    }

    /**
     * 前置校验，在尝试推送算薪前
     *
     * @param bizDataList        待推送算薪的业务数据列表
     * @param recordMap          单据对应的错误记录列表
     * @param markedBizDataCodes 单据上已经累计计入的业务数据编号
     */
    private void filterChainValidate(List<DynamicObject> bizDataList, Map<String, DynamicObject> recordMap,
                                     Set<String> markedBizDataCodes) {
        // Must run first because it fills bizDataFilters, which both initFilterQueryMap and the
        // chain below read.
        initValidateFilter();
        Map<String, Object> queryMap = initFilterQueryMap(bizDataList);
        // The chain gets its own list, so any change a filter makes to that list's membership does
        // not affect bizDataList, which is walked below.
        List<DynamicObject> copyBizDataList = new ArrayList<>(bizDataList.size());
        copyBizDataList.addAll(bizDataList);
        BizDataFilterChain filterChain = new BizDataFilterChain();
        bizDataFilters.forEach(filterChain::addFilter);

        // Filled by the chain with one map per bizdatacode, holding key_result_error_msg and
        // key_present_error_msg.
        Map<String, Map<String, Object>> responses = new HashMap<>(16);
        filterChain.doFilter(queryMap, copyBizDataList, filterChain, responses);
        Iterator<DynamicObject> iterator = bizDataList.iterator();
        while (iterator.hasNext()) {
            DynamicObject bizDataBillEntry = iterator.next();
            String bizDataCode = bizDataBillEntry.getString("bizdatacode");
            // Entries that no filter answered get no map and take the no-error branch.
            Map<String, Object> responseMap = responses.get(bizDataCode);
            /**
             * 过滤返回的结果业务表数据为空，或者错误信息为空的列表
             * 那么对本次推送算薪操作，前端反馈无错误
             */
            if (!MapUtils.isNotEmpty(responseMap) || responseMap.get("key_result_error_msg") == null) {

                // 如果没有错误，那么这个错误信息就接着保持为空
                bizDataBillEntry.set("errormsg", null);
            } else {

                String presentErrorMsg = (String) responseMap.get("key_present_error_msg");
                String resultErrorMsg = (String) responseMap.get("key_result_error_msg");
                // A message of only whitespace leaves the entry's errormsg, status and error code
                // exactly as they were reloaded.
                if (resultErrorMsg.trim().length() == 0) {
                    continue;
                } else {
                    // The not-in-period case gets its own error code and its own counter field;
                    // every other filter error shares the defaults set here.
                    String transSalaryError = "4";
                    String errorCode = "othernum";
                    if (PresentErrorEnum.TRANSALARY_NOT_IN_PERIOD.getCode().equals(presentErrorMsg)) {
                        transSalaryError = "3";
                        errorCode = "notintimewindownum";
                    }
                    bizDataBillEntry.set("transsalaryerror", transSalaryError);
                    bizDataBillEntry.set("errormsg", resultErrorMsg);
                    bizDataBillEntry.set("bizdatastatus", "4");
                    String billNo = bizDataBillEntry.getString("applyno");
                    // The bill's counter is raised only the first time a code fails in this call,
                    // and only when the entry has a bill number.
                    if (StringUtils.isNotEmpty(billNo) && !markedBizDataCodes.contains(bizDataCode)) {
                        initRecordMap(billNo, recordMap, errorCode);
                    }
                    markedBizDataCodes.add(bizDataCode);
                }
            }
        }
    }

    /**
     * 获取业务数据过滤器链校验所需要的公共信息
     *
     * @param bizDataList 业务数据集合
     * @return 后续推送算薪过程中，公用的缓存数据
     */
    protected Map<String, Object> initFilterQueryMap(List<DynamicObject> bizDataList) {
        // An empty map is returned when there are no entries or no filters, so the chain still
        // receives a map.
        Map<String, Object> result = new HashMap<>();
        if (!CollectionUtils.isEmpty(bizDataList) && !CollectionUtils.isEmpty(bizDataFilters)) {

            Stream<Map.Entry<String, Object>> entryStream = null;
            try {
                Map<String, Object> finalResult = result;
                // Only filters that implement IBizDataFilterRequest add data; when two filters
                // return the same key, the later filter in list order wins.
                entryStream = bizDataFilters.stream()
                        .filter(IBizDataFilterRequest.class::isInstance)
                        .map(IBizDataFilterRequest.class::cast)
                        .map(filter -> filter.getQueryMap(bizDataList))
                        .flatMap(map -> map.entrySet().stream());
                entryStream.forEach(queryMap -> finalResult.put(queryMap.getKey(), queryMap.getValue()));
            } catch (Exception exception) {
                LOGGER.error(MessageFormat.format("AbstractTransSalaryService-initFilterQueryMap: {0}", exception));
                // Any failure is rethrown as KDBizException; when the exception has no message,
                // the literal text "NullPointerException" is used as the error text.
                throw new KDBizException(exception, new ErrorCode("", exception.getMessage() == null ? "NullPointerException" : exception.getMessage()));
            } finally {
                if (null != entryStream) {
                    // The stream is closed even when the forEach throws.
                    entryStream.close();
                }
            }
            return result;
        } else {
            return result;
        }


    }


    protected abstract Map<String, Object> synBizData(List<DynamicObject> bizDataList);


    protected abstract void initValidateFilter();


    /**
     * 更新业务数据
     *
     * @param param              param
     * @param recordMap          recordMap
     * @param markedBizDataCodes 已经记录过主计划的业务编号
     */
    private void updateBizData(Map<String, Object> param, Map<String, DynamicObject> recordMap,
                               Set<String> markedBizDataCodes) {

        LOGGER.info(MessageFormat.format("updateBizData param:{0}", JSON.toJSONString(param)));
        // Each result map is keyed by its bizdatacode; when a code appears twice, the first map is
        // kept.
        List<Map<String, Object>> paramList = (List<Map<String, Object>>) param.get("result");
        Map<String, Map<String, Object>> bizDataCodeMap = paramList.stream().collect(
                Collectors.toMap(map -> (String) map.get("bizdatacode"),
                        Function.identity(),
                        (k1, k2) -> k1));

        Set<String> bizDataCodeSet = bizDataCodeMap.keySet();
        LOGGER.info(MessageFormat.format("bizDataCodeMap:{0}", JSON.toJSONString(bizDataCodeMap)));
        // Only entries still waiting, being pushed or push-failed are reloaded, so an entry that
        // moved to another status meanwhile is neither changed nor saved here.
        QFilter bizDataFilter = new QFilter("bizdatacode", "in", bizDataCodeSet);
        Set<String> statusSet = new HashSet<String>(3);
        statusSet.add(BizDataStatusEnum.TO_BE_PUSH_SALARY.getCode());
        statusSet.add(BizDataStatusEnum.PUSHING_SALARY.getCode());
        statusSet.add(BizDataStatusEnum.PUSHED_SALARY_FAIL.getCode());
        QFilter statusFilter = new QFilter("bizdatastatus", "in", statusSet);
        // 获取要更新的业务主数据
        DynamicObject[] bizDataArr = HPDIDataServiceHelper.HPDI_BIZDATA_HELPER.query(SELECT_FIELDS_FOR_HPDI_BIZDATA,
                new QFilter[]{statusFilter, bizDataFilter});

        // A success flag that is anything other than TRUE, including null, sends every reloaded
        // entry down the batch-failure branch.
        Boolean success = (Boolean) param.get("success");
        String errorMsg = (String) param.get("message");

        List<DynamicObject> bizDataList = new ArrayList<>(10);
        List<DynamicObject> bizDataHisList = new ArrayList<>(10);
        List<DynamicObject> bizDataOperateLogList = new ArrayList<>(10);
        //记录业务数据关联的业务数据申请单Id集合
        Set<Long> bizDataRecordIds = new HashSet<>(16);
        // 记录要更新单据提交状态的业务数据（行：业务数据编码，列：申请单号，值：业务数据状态）
        Table<String, String, String> statusTable = HashBasedTable.create();
        for (DynamicObject bizDataDy : bizDataArr) {
            LOGGER.info("start_update_one");
            bizDataList.add(bizDataDy);
            Long bizDataRecordId = bizDataDy.getLong("bizdatarecord.id");
            if (null != bizDataRecordId && 0 != bizDataRecordId) {
                bizDataRecordIds.add(bizDataRecordId);
            }
            String billNo = bizDataDy.getString("applyno");
            String bizDataCode = bizDataDy.getString("bizdatacode");
            // Every reloaded entry gets its batch number from its bill number, even one with no
            // matching result map.
            bizDataDy.set("batchnum", billNo);
            Map<String, Object> bizDataMap = bizDataCodeMap.get(bizDataDy.getString("bizdatacode"));
            LOGGER.info(MessageFormat.format("bizDataMap:{0}", JSON.toJSONString(bizDataMap)));
            // Entries without a result map stay in bizDataList and are saved with only the batch
            // number changed.
            if (CollectionUtils.isEmpty(bizDataMap)) {
                continue;
            }
            if (bizDataMap.get("calpayrollid") != null) {
                //算薪组织
                bizDataDy.set("payrollgrp", bizDataMap.get("calpayrollid"));
            }
            if (bizDataMap.get("salaryfileid") != null) {
                //算薪个人档案
                bizDataDy.set("salaryfile", bizDataMap.get("salaryfileid"));
            }
            // With success TRUE, each entry's own status decides the outcome; otherwise the
            // top-level message fails the whole batch.
            if (Boolean.TRUE.equals(success)) {
                LOGGER.info("start_update_success");
                // 更新业务数据相关信息
                String status = (String) bizDataMap.get("status");
                // Only status "1" counts as pushed; any other value, including a missing one, is
                // handled as a failure.
                if ("1".equals(status)) {
                    //成功
                    LOGGER.info("start_update_status_one");
                    updateBizDataSuccess(bizDataHisList, bizDataOperateLogList, bizDataList, bizDataDy, statusTable);

                } else {
                    //失败
                    String errorCode = String.valueOf(bizDataMap.get("errorcode"));
                    LOGGER.info("start_update_status_not_one");
                    LOGGER.info(MessageFormat.format("bizdatacode_is:{0}", bizDataDy.getString("bizdatacode")));
                    bizDataDy.set("bizdatastatus", BizDataStatusEnum.PUSHED_SALARY_FAIL.getCode());
                    cancelMarkOverdue(bizDataDy);
                    if (errorCode != null) {
                        // Codes -1 and -2 name the related entry whose earlier push or expiry
                        // update failed; a missing relationbizdatacode is shown as an empty
                        // string.
                        if ("-1".equals(errorCode)) {
                            String tmpErrorMsg = MessageFormat.format(ResManager.loadKDString("前置业务数据{0}推送算薪失败", "AbstractTransSalaryService_10", "swc-hpdi-business", new Object[0]),
                                    bizDataMap.get("relationbizdatacode") == null ? "" : bizDataMap.get("relationbizdatacode"));
                            bizDataDy.set("errormsg", new LocaleString(tmpErrorMsg));
                        } else if ("-2".equals(errorCode)) {
                            String tmpErrorMsg = MessageFormat.format(ResManager.loadKDString("前置业务数据{0}更新失效日期失败", "AbstractTransSalaryService_11", "swc-hpdi-business", new Object[0]),
                                    bizDataMap.get("relationbizdatacode") == null ? "" : bizDataMap.get("relationbizdatacode"));
                            bizDataDy.set("errormsg", new LocaleString(tmpErrorMsg));
                        } else {
                            bizDataDy.set("errormsg", new LocaleString(BizDataFailStatusEnum.getDesc(errorCode)));
                        }
                    }
                    String errorType = "othernum";
                    // Codes 1032 and 1033 are counted under notmatchfilenum; any other code is
                    // counted as othernum.
                    if ((BizDataFailStatusEnum.FAILSTATUS_1032.getCode()).equals(errorCode) || (BizDataFailStatusEnum.FAILSTATUS_1033.getCode()).equals(errorCode)) {
                        // 未找到历史和现有对应人员档案
                        errorType = "notmatchfilenum";
                    }

                    if (billNo != null && !markedBizDataCodes.contains(bizDataCode)) {
                        initRecordMap(billNo, recordMap, errorType);
                    }
                    markedBizDataCodes.add(bizDataCode);

                    // 提交标识为1时，同步状态，更新单据
                    if ("1".equals(bizDataDy.getString("submission"))) {
                        // The status written is the fail code just set on the entry.
                        statusTable.put(bizDataDy.getString("bizdatacode"), bizDataDy.getString("applyno"), bizDataDy.getString("bizdatastatus"));
                    }
                }

            } else {

                LOGGER.info("AbstractTransSalaryService-updateBizData start_update_fail ,success is: {}", success);

                bizDataDy.set("bizdatastatus", BizDataStatusEnum.PUSHED_SALARY_FAIL.getCode());
                // All entries of the failed batch share the same top-level message.
                bizDataDy.set("errormsg", new LocaleString(errorMsg));
                cancelMarkOverdue(bizDataDy);
                if (billNo != null && !markedBizDataCodes.contains(bizDataCode)) {
                    initRecordMap(billNo, recordMap, "othernum");
                }
                markedBizDataCodes.add(bizDataCode);

                // 提交标识为1时，同步状态，更新单据
                if ("1".equals(bizDataDy.getString("submission"))) {
                    statusTable.put(bizDataDy.getString("bizdatacode"), bizDataDy.getString("applyno"), bizDataDy.getString("bizdatastatus"));
                }

            }
        }
        LOGGER.info(MessageFormat.format("UpdateTransSalaryService-updateBizData, to do update bizdata size is :{0}", bizDataList.size()));
        // Records are rewritten from the in-memory entries before the entries themselves are
        // saved.
        updateBizDataRecord(bizDataRecordIds, bizDataList);
        HPDIDataServiceHelper.HPDI_BIZDATA_HELPER.update(bizDataList.toArray(new DynamicObject[0]));
        // History and operation-log rows are saved only if updateBizDataSuccess added any.
        HPDIDataServiceHelper.HPDI_BIZDATAOPERATEHIS_HELPER.save(bizDataHisList.toArray(new DynamicObject[0]));
        HPDIDataServiceHelper.HPDI_BIZDATAOPERATELOG_HELPER.save(bizDataOperateLogList.toArray(new DynamicObject[0]));
        // One call syncs every bill-entry status gathered from both success and failure paths.
        BizDataBillEntryHelper.updateTransSalaryStatus(statusTable);

    }

    /**
     * @param bizDataHisList        bizDataHisList
     * @param bizDataOperateLogList bizDataOperateLogList
     * @param bizDataList           bizDataList
     * @param bizDataDy             bizDataDy
     * @param statusTable           statusTable
     */
    protected void updateBizDataSuccess(List<DynamicObject> bizDataHisList, List<DynamicObject> bizDataOperateLogList,
                                        List<DynamicObject> bizDataList, DynamicObject bizDataDy,
                                        Table<String, String, String> statusTable) {
        // Protected so subclasses can extend it; this base version adds nothing to the history or
        // log lists and does not touch bizDataList.
        bizDataDy.set("bizdatastatus", BizDataStatusEnum.PUSHED_SALARY.getCode());
        LOGGER.info(MessageFormat.format("AbstractTransSalaryService-updateBizDataSuccess bizdatacode is :{0}, bizdatastatus is :{1}", bizDataDy.getString("bizdatacode"), bizDataDy.getString("bizdatastatus")));
        //成功执行之后将err更新为空
        bizDataDy.set("errormsg", null);
        // The push time is taken from the server clock when the response is applied, not from the
        // salary side.
        bizDataDy.set("calsalarydate", new Date());
        if ("1".equals(bizDataDy.getString("submission"))) {
            // Only entries with submission "1" sync their status to the bill entry.
            statusTable.put(bizDataDy.getString("bizdatacode"), bizDataDy.getString("applyno"), bizDataDy.getString("bizdatastatus"));
        }
    }

    /**
     * Example: two failures on bill B under "othernum" first create an error-log object with
     * othernum 1 and then raise it to 2; a blank bill number is ignored.
     */
    public void initRecordMap(String billNo, Map<String, DynamicObject> recordMap, String keyField) {
        if (!SWCStringUtils.isEmpty(billNo)) {
            if (recordMap.get(billNo) != null) {
                DynamicObject errorObject = recordMap.get(billNo);
                errorObject.set(keyField, errorObject.getInt(keyField) + 1);
            } else {
                DynamicObject errorObject = HPDIDataServiceHelper.HPDI_BIZDATAERRORLOG_HELPER.generateEmptyDynamicObject();
                errorObject.set("billno", billNo);
                errorObject.set(keyField, 1);
                recordMap.put(billNo, errorObject);
            }
        }
    }

    /**
     * 记录错误日志
     *
     * @param recordMap    记录map
     * @param transType    推送
     * @param bizDataCodes 业务数据编号
     */
    public static void recordErrorCaseTranSalary(Map<String, DynamicObject> recordMap, String transType, List<String> bizDataCodes) {
        // Static, so callers outside a subclass instance can save the counters gathered in
        // recordMap.
        Set<String> keys = recordMap.keySet();
        if (!CollectionUtils.isEmpty(keys)) {
            // Bills are matched by number; a number with no bill still gets an error-log row, but
            // without group, org or count.
            DynamicObject[] billObjs = HPDIDataServiceHelper.HPDI_BIZDATABILL_HELPER.query("billno,bizitemgroup,adminorg",
                    new QFilter[]{new QFilter("billno", "in", keys)});
            List<Long> billIds = Arrays.stream(billObjs).map(billObj -> billObj.getLong("id")).collect(Collectors.toList());
            QFilter entFilter = new QFilter("bizdatabillid", "in", billIds);
            // For a manual push, only entries pushed in this call are counted; for other operation
            // types, every entry of the bill is counted.
            if (OperateStep.HAND_TRANS_SALARYA.getCode().equals(transType)) {
                entFilter.and(new QFilter("bizdatacode", "in", bizDataCodes));
            }
            DynamicObject[] billEnts = HPDIDataServiceHelper.HPDI_BIZDATABILLENT_HELPER.query("bizdatabillid, entryentity",
                    entFilter.toArray());
            // Entries are grouped by bill id so each bill's entry count is a single map lookup.
            Map<Long, List<DynamicObject>> billMap = Arrays.stream(billEnts).collect(Collectors.groupingBy(
                    billEnt -> billEnt.getLong("bizdatabillid")));
            DynamicObject[] waitSaveDys = new DynamicObject[recordMap.size()];
            Iterator<Map.Entry<String, DynamicObject>> iter = recordMap.entrySet().iterator();
            int index = 0;
            while (iter.hasNext()) {
                Map.Entry<String, DynamicObject> entry = iter.next();
                String key = entry.getKey();
                DynamicObject errorObject = entry.getValue();
                errorObject.set("billno", key);
                errorObject.set("operatestage", transType);
                for (DynamicObject billObj : billObjs) {
                    if (billObj.get("billno") != null && billObj.get("billno").equals(key)) {
                        errorObject.set("bizitemgroup", billObj.getDynamicObject("bizitemgroup"));
                        errorObject.set("adminorg", billObj.getDynamicObject("adminorg"));
                        // The lookup uses the bill's primary key; a bill with no matching entries
                        // leaves operatenum unset.
                        List<DynamicObject> entryEntitys = billMap.get(billObj.getPkValue());
                        if (!CollectionUtils.isEmpty(entryEntitys)) {
                            errorObject.set("operatenum", entryEntitys.size());
                        }
                        break;
                    }
                }
                // Without a request context, creator is left unset instead of failing.
                RequestContext requestContext = RequestContext.get();
                if (requestContext != null) {
                    errorObject.set("creator", RequestContext.get().getCurrUserId());
                }
                errorObject.set("operatetime", new Date());
                // Runs after all counters are in place so the total covers every counter field set
                // above.
                BizDataHelper.setErrorTotal(errorObject);
                waitSaveDys[index] = errorObject;
                index++;
            }
            // One save for all bills; the array size equals recordMap's size, so every slot is
            // filled by the loop.
            HPDIDataServiceHelper.HPDI_BIZDATAERRORLOG_HELPER.save(waitSaveDys);
        }
    }


    /**
     * 更新业务数据申请单
     * 有可能引入多张业务申请单，在这里进行批量更新
     *
     * @param bizDataRecordIds 所有关联的业务数据申请单Id
     * @param bizDataList      已经处理好的业务数据
     */
    private void updateBizDataRecord(Set<Long> bizDataRecordIds, List<DynamicObject> bizDataList) {
        // Nothing is queried or saved when no entry links to a record.
        if (CollectionUtils.isEmpty(bizDataRecordIds)) {
            return;
        }
        SWCDataServiceHelper bizDataRecordHelper = HPDIDataServiceHelper.HPDI_BIZDATARECORD_HELPER;
        QFilter qFilter = new QFilter("id", "in", bizDataRecordIds);
        DynamicObject[] bizDataRecordArray = bizDataRecordHelper.query(SELECT_FIELDS_FOR_BIZDATARECORD, qFilter.toArray());
        // Entries without a link are grouped under key 0, which matches no queried record.
        Map<Long, List<DynamicObject>> bizDataMap = bizDataList.stream()
                .collect(Collectors.groupingBy(dy -> dy.getLong("bizdatarecord.id")));

        // 按关联的业务数据回写业务数据申请单
        for (DynamicObject bizDataRecord : bizDataRecordArray) {
            // 如果存在该业务数据申请单对应的父业务数据
            List<DynamicObject> subList = bizDataMap.get(bizDataRecord.getLong("id"));
            if (!CollectionUtils.isEmpty(subList)) {
                // When several entries share one record, the first entry in list order supplies
                // all the copied values.
                DynamicObject bizData = subList.get(0);
                bizDataRecord.set("batchnum", bizData.get("batchnum"));
                bizDataRecord.set("bizdatastatus", bizData.get("bizdatastatus"));
                bizDataRecord.set("errormsg", bizData.get("errormsg"));
                bizDataRecord.set("calsalarydate", bizData.get("calsalarydate"));
                bizDataRecord.set("matchrule", bizData.get("matchrule"));
                // 是否超期
                if (bizData.containsProperty("overdue")) {
                    bizDataRecord.set("overdue", bizData.get("overdue"));
                }
                // Null salary file or payroll group values do not overwrite the record's existing
                // values.
                if (null != bizData.get("salaryfile")) {
                    //设置算薪档案
                    bizDataRecord.set("salaryfile", bizData.get("salaryfile"));
                }
                if (null != bizData.get("payrollgrp")) {
                    //设置算薪组织
                    bizDataRecord.set("payrollgrp", bizData.get("payrollgrp"));
                }
            }
        }
        // All queried records are saved, including ones that matched no entry and were left
        // unchanged.
        bizDataRecordHelper.update(bizDataRecordArray);
    }

    /**
     * 取消超期标记（标记为A的保留）
     *
     * @param bizDatum 业务数据
     */
    private void cancelMarkOverdue(DynamicObject bizDatum) {
        // Called only on the failure paths of updateBizData; any other value, including null, is
        // replaced with an empty string.
        String overdue = bizDatum.getString("overdue");
        if (!SWCStringUtils.equals(overdue, "A")) {
            bizDatum.set("overdue", "");
        }
    }

    /**
     * 设置当前业务数据推送算薪使用的业务匹配规则
     *
     * @param bizDataList     业务数据
     * @param bizItemGroupIds 业务项分组id
     */
    private void setBizDataMatchRule(List<DynamicObject> bizDataList, Set<Long> bizItemGroupIds) {
        //获取默认的业务匹配规则
        DynamicObject defaultBizDataObjRule = BizDataHelper.queryDefaultBizDataObjRule();
        // The default rule is fetched once per call and used for every group that has no rule of
        // its own.
        String defaultMatchRule = defaultBizDataObjRule.getString("matchrule");
        // 获取业务项分组与业务匹配规则映射表
        QFilter bizItemGroupFilter = new QFilter("id", "in", bizItemGroupIds);
        SWCDataServiceHelper bizItemGroupHelper = new SWCDataServiceHelper("hsbs_bizitemgroup");
        DynamicObject[] bizItemGroupArr = bizItemGroupHelper.query("id, bizdataobjrule.matchrule", new QFilter[]{bizItemGroupFilter});
        // Groups without a business-data object rule are left out of the map; a duplicate id keeps
        // the first rule.
        Map<Long, String> matchRuleMap = Arrays.stream(bizItemGroupArr)
                .filter(dy -> !SWCObjectUtils.isEmpty(dy.getDynamicObject("bizdataobjrule")))
                .collect(Collectors.toMap(dy -> dy.getLong("id"), dy -> dy.getString("bizdataobjrule.matchrule"), (k1, k2) -> k1));

        // 为业务数据设置匹配规则
        for (DynamicObject bizData : bizDataList) {
            // 仅单据类型为1的业务数据需要赋值
            if (!"1".equals(bizData.getString("billtype"))) {
                continue;
            }
            String matchRule = matchRuleMap.get(bizData.getLong("bizitemgroup.id"));
            // Example: if group 10 maps to rule R and group 20 has no entry, bill-type-1 entries
            // of group 10 get R and those of group 20 get the default.
            matchRule = SWCStringUtils.isEmpty(matchRule) ? defaultMatchRule : matchRule;
            bizData.set("matchrule", matchRule);
        }
    }


    /**
     * @Description 算薪失败回写单据状态
     * @param failBizDataList
     *
     */
    public void writeBackBizDataStatus(List<DynamicObject> failBizDataList){
        // A null or empty list returns without calling the bill-entry helper.
        if(CollectionUtils.isEmpty(failBizDataList)){
            return;
        }
        Table<String, String, String> statusTable = HashBasedTable.create();
        for(DynamicObject bizData : failBizDataList){
            // 提交标识为1时，同步状态，更新单据
            if ("1".equals(bizData.getString("submission"))) {
                statusTable.put(bizData.getString("bizdatacode"), bizData.getString("applyno"), bizData.getString("bizdatastatus"));
            }
        }
        BizDataBillEntryHelper.updateTransSalaryStatus(statusTable);
    }
}
