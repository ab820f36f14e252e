/*
 * Rolls back business data records that were sent on to the payroll side. An update-type record
 * (billtype "2") is undone through the calculation-date update service, and an add-type record
 * (billtype "1") through the delete service. Each accepted record is then marked WITHDRAWN, and
 * operate histories, operate logs and application logs are written. doRollBackForCircle sorts the
 * input and runs the update-type path before the add-type path, passing one errorMap and one
 * appLogInfos list through the checks, the service call and the response handlers, which remove
 * rejected records from the shared list in place. validateLatestRecord must run before
 * batchUpdateBlsed and dealUpdateBlsedResult, because it stores the "operateHisMap" entry in param
 * that both of them read. doRollBackForNoCircle handles add-type records in one pass, while
 * getOperateRecordData, isContainLasteAddTypeData and getExecuteRecordMap check the operate
 * history beforehand and return an empty map to refuse a request.
 */
package kd.swc.hpdi.business.helper;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Maps;
import com.google.common.collect.Table;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.log.api.AppLogInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.log.LogServiceHelper;
import kd.swc.hpdi.business.HPDIResMgrBusiness;
import kd.swc.hpdi.business.bizdata.filter.BizDataCODFilter;
import kd.swc.hpdi.business.bizdata.filter.BizDataFilterChain;
import kd.swc.hpdi.business.bizdata.filter.BizDataOperateFilter;
import kd.swc.hpdi.business.bizdata.filter.BizDataUpdateCODFilter;
import kd.swc.hpdi.business.bizdata.filter.PeriodDateFilter;
import kd.swc.hpdi.business.util.HPDIServiceUtils;
import kd.swc.hpdi.common.enums.BizDataUpdateFieldEnum;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.enums.BizDataFailStatusEnum;
import kd.swc.hsbp.common.enums.BizDataOperateEnum;
import kd.swc.hsbp.common.enums.BizDataStatusEnum;
import kd.swc.hsbp.common.util.SWCArrayUtils;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections4.MapUtils;

public class BizDataRollBackHelper {

    private static final Log LOGGER = LogFactory.getLog(BizDataRollBackHelper.class);
    /**
     * Name of the history field that holds the business data code a history row currently belongs
     * to; it serves as selected field, filter field and grouping key.
     */
    private static final String CURRENT_BIZDATACODE = "currentbizdatacode";
    /**
     * Operate types that mark a history row as a rollback; validateLatestRecord drops every
     * history row of a record that has one of these, so a record already rolled back is never
     * taken as the latest change.
     */
    private static Set<String> rollbackOpTypes = new HashSet<>(16);

    static {
        // Only the two rollback codes are added here, and the set is only read afterwards, in
        // validateLatestRecord.
        rollbackOpTypes.add(BizDataOperateEnum.OPERATE_ROLLBACK_ADD.getCode());
        rollbackOpTypes.add(BizDataOperateEnum.OPERATE_ROLLBACK_UPDATE.getCode());
    }

    /**
     * Returns the whole history of every code the given records touch, not only their own rows.
     * The first query reads the current code of each history row that points at one of the ids;
     * the second reloads all rows carrying any of those codes. Example: id 5 whose history row
     * carries code C yields every history row of C, including rows for ids 3 and 4.
     */
    public static DynamicObject[] getOperateRecordData(DynamicObject[] bizData) {
        Object[] bizDataIds = Arrays.stream(bizData).map(dy -> dy.getLong("id")).toArray();
        DynamicObject[] currentDys = HPDIDataServiceHelper.HPDI_BIZDATAOPERATEHIS_HELPER.query(CURRENT_BIZDATACODE,
                new QFilter[]{new QFilter("bizdata.id", QCP.in, bizDataIds)});

        // Codes repeat when several rows share one chain; the in filter only needs them as a set
        // of values.
        Object[] finalBizDataCodes = Arrays.stream(currentDys).map(dy -> dy.getString(CURRENT_BIZDATACODE)).toArray();
        QFilter[] finalFilters = new QFilter[]{new QFilter(CURRENT_BIZDATACODE, QCP.in, finalBizDataCodes)};

        // The selected fields are exactly those getExecuteRecordMap reads: bizdata id, bill type
        // and status, operate type and time, the two dates and the current and operate codes.
        return HPDIDataServiceHelper.HPDI_BIZDATAOPERATEHIS_HELPER.query("bizdata.id,bizdata.billtype,bizdata.bizdatastatus,currentbizdatacode,operatetime,operatetype,afterupdatedate,beforupdatedate,operatebizdatacode",
                finalFilters);
    }

    /**
     * 将回退数据按照员工、薪酬项目分组
     * @param rollBackDataList
     * @return
     */
    public static Map<String, List<DynamicObject>> getGroupRollBackMap(List<DynamicObject> rollBackDataList) {
        // Groups records by person-position id and business item id joined by an underscore, e.g.
        // 1001 and 2002 give "1001_2002". Each list keeps input order, and
        // isContainLasteAddTypeData rebuilds the same key string to look groups up.
        Map<String, List<DynamicObject>> result = new HashMap<>(16);
        StringBuilder keyStringBuilder;
        for (DynamicObject rollBackData : rollBackDataList) {
            keyStringBuilder = new StringBuilder();
            Long greId = rollBackData.getLong("empposorgrel.id");
            Long itemId = rollBackData.getLong("bizitem.id");
            keyStringBuilder.append(greId).append('_').append(itemId);
            String key = keyStringBuilder.toString();
            // Lists are created holding one element, so an empty result here only means the key
            // has not been seen yet.
            if (SWCListUtils.isEmpty(result.get(key))) {
                List<DynamicObject> tmpList = new ArrayList<>(10);
                tmpList.add(rollBackData);
                result.put(key, tmpList);
            } else {
                List<DynamicObject> tempList = result.get(key);
                tempList.add(rollBackData);
            }
        }
        return result;
    }

    /**
     * 判断回退数据中是否包含了每一组中最新的新增类型数据
     * @param bizDataList
     * @return
     */
    public static boolean isContainLasteAddTypeData(DynamicObject[] bizDataList) {
        // Starts true and only ever turns false; the first group that fails ends the scan at once.
        boolean result = true;
        Map<String, List<DynamicObject>> groupRollBackMap = getGroupRollBackMap(Arrays.asList(bizDataList));
        for (DynamicObject tmpData : bizDataList) {
            // Only add-type records (billtype "1") start the check; update-type records only count
            // as members of their person-and-item group.
            if ("1".equals(tmpData.getString("billtype"))) {
                Long greId = tmpData.getLong("empposorgrel.id");
                Long itemId = tmpData.getLong("bizitem.id");
                Date effectiveDate = tmpData.getDate("effectivedate");
                // 查询当前员工官职任职、薪酬项目已发放的新增数据
                DynamicObject[] lastObjs = HPDIDataServiceHelper.HPDI_BIZDATA_HELPER
                        .query("bizdatacode",
                                new QFilter[]{
                                        new QFilter("bizitem", QCP.equals, itemId),
                                        new QFilter("empposorgrel", QCP.equals, greId),
                                        new QFilter("bizdatastatus", QCP.equals, "3"),
                                        new QFilter("effectivedate", QCP.large_equals, effectiveDate),
                                        new QFilter("billtype", QCP.equals, "1")},
                                "effectivedate desc");
                // Every add-type record of status "3" for the same person and item, dated on or
                // after this one, must also be in the input group. Example: group "1_2" holds ids
                // {10}, the query returns ids 10 and 11, so 11 is missing and the method returns
                // false.
                if (lastObjs != null && lastObjs.length > 0) {
                    List<DynamicObject> groupList = groupRollBackMap.get(greId + "_" + itemId);
                    if (groupList != null) {
                        // 获取回退单据中当前分组的所有单据id
                        List<Long> groupIdList = new ArrayList<>(10);
                        // The group holds every input record with the same person and item, of
                        // either bill type, so only ids are compared, not codes.
                        groupList.stream().forEach(gl -> groupIdList.add(gl.getLong("id")));
                        // 只要存在一个未包含在回退数据单据id中就返回false
                        for (DynamicObject lastObj : lastObjs) {
                            if (!groupIdList.contains(lastObj.getLong("id"))) {
                                result = false;
                                return result;
                            }
                        }
                    }
                }
            }
        }
        // Reached only when every add-type record passed, which includes input with no add-type
        // records at all.
        return result;
    }

    /**
     * 校验待回退数据是否为覆盖最新已推送到薪酬福利异动的单据
     * @param bizDataList 待回退单据
     * @param bizDataIdList 待回退单据id
     * @param recordDys 操作记录
     * @return 发放成功后未被覆盖的单据id
     */
    public static Map<String, List<Long>> getExecuteRecordMap(DynamicObject[] bizDataList, List<Object> bizDataIdList,
        DynamicObject[] recordDys) {
        // 待回退单据校验
        if (!isContainLasteAddTypeData(bizDataList)) {
            // Every refusal in this method returns a fresh empty map, so an empty result means the
            // whole request is refused, not that nothing needs doing.
            return new HashMap<>(0);
        }
        // 校验是否包含了每项薪酬分摊信息中状态为已推送到薪酬福利的最新一条新增类型数据，
        //   以及状态为已推送到薪酬福利的已发放的最新一条异动类型的数据，第二条异动是否在被回退的范围内
        Map<String, List<DynamicObject>> groupBizData = Arrays.stream(bizDataList)
            .collect(Collectors.groupingBy(dy -> dy.getString("bizdatacode")));
        // 操作记录按当前业务数据编码分组
        Map<String, List<DynamicObject>> groupRecords = Arrays.stream(recordDys)
            .collect(Collectors.groupingBy(dy -> dy.getString("currentbizdatacode")));

        // groupBizData and groupRecords split the input records and the history rows by code;
        // codeMapping maps each operate code to the current code of its row, keeping the first
        // pair when an operate code repeats, so the final pass can find an input code's list under
        // the current code it maps to.
        Map<String, String> codeMapping = Arrays.stream(recordDys)
            .collect(Collectors.toMap(dy -> dy.getString("operatebizdatacode"),
                dy -> dy.getString("currentbizdatacode"), (k1, k2) -> k1));
        // 查询新增类型的源数据ID
        QFilter bizDataCodeFilter = new QFilter("bizdatacode", QCP.in, groupRecords.keySet());
        QFilter typeFilter = new QFilter("billtype", QCP.equals, "1");
        QFilter[] filters = {bizDataCodeFilter, typeFilter};
        // Loads the add-type record of each chain code; sourceIdMap keeps the first id per code,
        // and a chain without one maps to null.
        DynamicObject[] sourceDys = HPDIDataServiceHelper.HPDI_BIZDATA_HELPER.query("bizdatacode", filters);
        Map<String, Long> sourceIdMap =
            Arrays.stream(sourceDys).collect(Collectors.toMap(dy -> dy.getString("bizdatacode"), dy -> dy.getLong("id"),
                (key1, key2) -> key1));
        // Result maps a chain code to the ids its rollback reaches, latest change first.
        Map<String, List<Long>> executeRecords = Maps.newHashMapWithExpectedSize(groupRecords.size());
        for (Map.Entry<String, List<DynamicObject>> entry : groupRecords.entrySet()) {
            String code = entry.getKey();
            List<DynamicObject> dys = entry.getValue();
            // 获取回退记录id
            List<Long> rollBackRecords = dys.stream().filter(dy -> "2".equals(dy.getString("operatetype")))
                .map(dy -> dy.getLong("bizdata.id")).collect(Collectors.toList());
            // 收集需要回退的记录，按照变更时间降序排序
            List<Long> operateRecords =
                dys.stream().filter(dy -> !"2".equals(dy.getString("operatetype")))
                    .filter(dy -> !"7".equals(dy.getString("bizdata.bizdatastatus")))
                    .filter(dy -> !"1".equals(dy.getString("bizdata.bizdatastatus")))
                    .filter(dy -> !"5".equals(dy.getString("bizdata.bizdatastatus")))
                    .filter(dy -> !"6".equals(dy.getString("bizdata.bizdatastatus")))
                    .filter(dy -> !"8".equals(dy.getString("bizdata.bizdatastatus")))
                    .sorted(Comparator.comparing(dy -> dy.getDate("operatetime"), Comparator.reverseOrder()))
                    .map(dy -> dy.getLong("bizdata.id")).collect(Collectors.toList());
            // operateRecords holds the bizdata ids of non-rollback history rows (operatetype not
            // "2") whose bizdata status is not 1, 5, 6, 7 or 8, newest operate time first, and the
            // add-type source id is appended after them. Example: rows for id 5 at t2 and id 4 at
            // t1 plus source id 3 give [5, 4, 3].
            operateRecords.add(sourceIdMap.get(code));
            LOGGER.info(MessageFormat.format("All operateRecords size is {0} ", operateRecords.size()));
            // 排除已回退的记录
            operateRecords.removeAll(rollBackRecords);
            // Logged after removeAll, which drops every occurrence of an id that has a rollback
            // row; in the example, a rollback row for id 6 leaves [5, 4, 3] unchanged, while one
            // for id 5 leaves [4, 3].
            LOGGER.info(MessageFormat.format("BizDataRollBackHelper rollback_bizdatacode is {0}," +
                            "rollback operateRecords is {1}",
                    code, operateRecords.toString()));
            // A chain with nothing left refuses the whole request, not only this code, and the
            // loop stops here.
            if (operateRecords.isEmpty()) {
                return new HashMap<>(0);
            } else {
                // The first element is the latest live change and must be among the requested ids.
                // If it is not, the code is skipped without an entry when the status "3"
                // update-type record found by getUpdateTypeData for that element is requested;
                // otherwise the whole request is refused.
                if (!bizDataIdList.contains(operateRecords.get(0))) {
                    if (bizDataIdList.contains(getUpdateTypeData(operateRecords.get(0)))) {
                        continue;
                    } else {
                        return new HashMap<>(0);
                    }
                }
                // Stores the whole ordered list, source id included, not only the requested ids.
                executeRecords.put(code, operateRecords);
            }
        }

        // Input codes that got no list, neither under their own code nor under the current code
        // mapped from it, fall back to the ids of their own input records. Example: input code D
        // with no history and no mapping gets D mapped to the ids of D's input records.
        groupBizData.forEach((code, list) -> {
            if (CollectionUtils.isEmpty(executeRecords.get(codeMapping.get(code))) && CollectionUtils.isEmpty(
                    executeRecords.get(code))) {
                executeRecords.put(code,
                        list.stream().map(single -> single.getLong("id")).collect(Collectors.toList()));
            }
        });

        // The result is logged as JSON before it is returned.
        LOGGER.info(MessageFormat.format("BizDataRollBackHelper getExecuteRecordMap executeRecords is:{0}",
                JSON.toJSONString(executeRecords)));
        return executeRecords;
    }

    /**
     * 查询id所属code下最新一条已推送的异动单据id
     * @param bizDataId 待校验的回退单据id
     * @return 最新一条异动单据的id，不存在时为0
     */
    private static Long getUpdateTypeData(Long bizDataId) {
        // Two lookups: the code of the given id, then the first update-type ("2") record of status
        // "3" with that code, ordered by effective date descending. Returns 0 when either lookup
        // finds nothing, so the caller's contains check then fails unless 0 itself was requested.
        Long result = 0L;
        DynamicObject bizObj = HPDIDataServiceHelper.HPDI_BIZDATA_HELPER.queryOne("bizdatacode", bizDataId);
        if (bizObj != null) {
            DynamicObject updateTypeObj = HPDIDataServiceHelper.HPDI_BIZDATA_HELPER.queryOne("id",
                    new QFilter[]{
                            new QFilter("bizdatacode", QCP.equals, bizObj.getString("bizdatacode")),
                            new QFilter("billtype", QCP.equals, "2"),
                            new QFilter("bizdatastatus", QCP.equals, "3")},
                    "effectivedate desc");
            if (updateTypeObj != null) {
                result = updateTypeObj.getLong("id");
            }
        }
        return result;
    }

    /**
     * 发放异动回退
     *
     * @param param
     * @param bizDataArr
     * @return
     */
    public static Map<String, String> doRollBackForCircle(Map<String, Object> param, DynamicObject[] bizDataArr) {
        // All outcomes come back through this map: update-type failures are keyed "code_id",
        // add-type failures by code alone. Empty input returns it empty without any service call.
        Map<String, String> errorMap = new HashMap<>(16);
        if (SWCArrayUtils.isEmpty(bizDataArr)) {
            return errorMap;
        }

        // Filled by both paths and written in one batch at the end, so the log entries are only
        // saved if the method gets that far.
        List<AppLogInfo> appLogInfos = new ArrayList<>(10);
        // 按生效日期和算薪日期降序排列
        List<DynamicObject> rollBackDataList = new ArrayList<>(Arrays.asList(bizDataArr));
        // Sorted on a mutable copy; groupingBy keeps this order inside each bill type, so
        // later-dated records are handled first.
        sortByEffectiveDateAndCalSalaryDate(rollBackDataList);

        // Records with a bill type other than "1" or "2" land in groups that are never processed.
        Map<String, List<DynamicObject>> typeMap =
                rollBackDataList.stream().collect(Collectors.groupingBy(dy -> dy.getString("billtype")));

        // Update-type records go first: their path stores "operateHisMap" in param and restores
        // the changes, and only afterwards does the add-type path withdraw add records together
        // with any update-type records of the same codes still in PUSHED_SALARY status.
        executeRollBackForUpdateType(param, typeMap.get("2"), errorMap, appLogInfos);
        executeRollBackForAddType(param, typeMap.get("1"), errorMap, appLogInfos);

        if (CollectionUtils.isNotEmpty(appLogInfos)) {
            // Nothing is written when neither path produced a log entry.
            LogServiceHelper.addBatchLog(appLogInfos);
        }
        return errorMap;
    }

    /**
     * 发放新增数据单条回退
     *
     * @param bizDataArray
     * @return
     */
    public static Map<String, String> doRollBackForNoCircle(Map<String, Object> param, DynamicObject[] bizDataArray, boolean isHorizontal) {
        // Rolls back add-type records in one pass. Unlike the circle path, its chain also runs
        // BizDataOperateFilter, failures are reported once per code, no success log is written,
        // and linked bizdatarecord rows are set to status "7".
        Map<String, String> errorMap = new HashMap<>(16);
        List<AppLogInfo> appLogInfos = new ArrayList<>(10);
        Map<String, Object> queryMap = new HashMap<>(16);
        queryMap.put("billtype", "1");
        PeriodDateFilter periodDateFilter = new PeriodDateFilter();
        List<DynamicObject> bizDataList = new ArrayList<>(bizDataArray.length);
        Collections.addAll(bizDataList, bizDataArray);
        // The same period filter instance both adds query conditions derived from the records and
        // serves as a link of the chain.
        queryMap.putAll(periodDateFilter.getQueryMap(bizDataList));
        // 业务数据拷贝一份进行过滤
        List<DynamicObject> copyBizDataList = new ArrayList<>(bizDataList.size());
        // The chain works on its own list, so bizDataList, which drives the loop below, keeps
        // every input record.
        copyBizDataList.addAll(bizDataList);

        // Filled by the chain and keyed by business data code; an entry with a non-empty
        // "key_result_error_msg" refuses that code.
        Map<String, Map<String, Object>> responses = new HashMap<>(16);
        // 校验数据是否可回退
        BizDataFilterChain filterChain = new BizDataFilterChain();
        filterChain.addFilter(new BizDataCODFilter());
        filterChain.addFilter(periodDateFilter);
        filterChain.addFilter(new BizDataOperateFilter());
        // The chain is passed to itself, so each filter can hand control on to the next one.
        filterChain.doFilter(queryMap, copyBizDataList, filterChain, responses);
        List<DynamicObject> toBeDeleteBizDataList = new ArrayList<>(10);
        // Codes already reported; shared with the delete-response loop so duplicate codes get one
        // errorMap entry and one log between both loops.
        Set<String> recordedCodes = new HashSet<>(16);
        // 有过滤信息表示不允许回退的，记录错误并写日志
        if (!responses.isEmpty()) {
            for (DynamicObject bizData : bizDataList) {
                String originBizDataCode = bizData.getString("bizdatacode");
                Map<String, Object> responseMap = responses.get(originBizDataCode);
                // A record whose code is refused stays out of the delete list even when an earlier
                // record with the same code already logged the error.
                if (MapUtils.isNotEmpty(responseMap) && !SWCObjectUtils.isEmpty(responseMap.get("key_result_error_msg"))) {
                    if (!recordedCodes.contains(originBizDataCode)) {
                        errorMap.put(bizData.getString("bizdatacode"), (String) responseMap.get("key_result_error_msg"));
                        appLogInfos.add(assembleRollBackLog(param, originBizDataCode, false));
                        // 当有重复的业务数据编码时，只需要记录一次错误与日志，切记！！！
                    }
                    recordedCodes.add(originBizDataCode);
                } else {
                    // 通过了过滤，则表明可以回退，准备回退
                    toBeDeleteBizDataList.add(bizData);
                }
            }
        } else {
            // 本身无需过滤的则全部走回退流程
            toBeDeleteBizDataList.addAll(bizDataList);
        }

        // With every record refused, no delete request is sent and only the failure logs are
        // written.
        if (!SWCListUtils.isEmpty(toBeDeleteBizDataList)) {
            // One delete request carries all accepted records; without a successful response
            // nothing below runs, and the sent records get no errorMap entry or log.
            Map<String, Object> delResponse = invokeDeleteBizDataApi(toBeDeleteBizDataList);
            // 有返回数据才进行相应处理
            if (MapUtils.isNotEmpty(delResponse) && delResponse.get("success") != null && (boolean)delResponse.get("success")) {
                // Each result map carries bizdatacode, status and errorcode; the first result per
                // code wins.
                List<Map<String, Object>> resultDelList = (List<Map<String, Object>>) delResponse.get("result");
                if (!kd.bos.orm.util.CollectionUtils.isEmpty(resultDelList)) {
                    Map<Object, Map<String, Object>> bizDataCodeResultMap =
                            resultDelList.stream().collect(Collectors.toMap(map -> map.get("bizdatacode"), map -> map, (k1, k2) -> k1));
                    // Ids of linked bizdatarecord rows; in horizontal mode they also limit operate
                    // logs to one per linked record.
                    Set<Long> bizDataRecordIds = new HashSet<>(16);
                    List<DynamicObject> waitSaveBizDatas = new ArrayList<>(10);
                    List<DynamicObject> waitSaveOperateLogs = new ArrayList<>(bizDataList.size());
                    // Row is the business data code, column the apply number, value the new
                    // status; only submitted records (submission "1") are added, and the whole
                    // table is passed on once.
                    Table<String, String, String> statusTable = HashBasedTable.create();

                    for (DynamicObject bizData : toBeDeleteBizDataList) {
                        String bizDataCode = bizData.getString("bizdatacode");
                        // 只处理status为1的，其它直接放回日志列表
                        String status = (String) bizDataCodeResultMap.get(bizDataCode).get("status");
                        // Status "1" in the response means the delete went through; the record
                        // becomes WITHDRAWN and is saved in the batch below.
                        if (SWCStringUtils.equals(status, "1")) {
                            bizData.set("bizdatastatus", BizDataStatusEnum.WITHDRAWN.getCode());
                            waitSaveBizDatas.add(bizData);
                            Long bizDataRecordId = bizData.getLong("bizdatarecord.id");

                            // In horizontal mode the id is checked before it is added, so only the
                            // first record of each linked record writes a log. Example: three
                            // horizontal records sharing record id 77 produce one log; a null or 0
                            // id is never added, so each such record writes its own log.
                            if ((!isHorizontal) || (isHorizontal && !bizDataRecordIds.contains(bizDataRecordId))) {
                                waitSaveOperateLogs.add(assembleOperateLogForStatus(bizData, isHorizontal,
                                        BizDataStatusEnum.PUSHED_SALARY.getDesc(),
                                        BizDataStatusEnum.WITHDRAWN.getDesc(),
                                        BizDataOperateEnum.OPERATE_ROLLBACK_ADD.getCode()));
                            }

                            if (!SWCObjectUtils.isEmpty(bizDataRecordId) && 0 != bizDataRecordId) {
                                bizDataRecordIds.add(bizDataRecordId);
                            }
                            if ("1".equals(bizData.getString("submission"))) {
                                // Reads the status after it was set, so the table carries the
                                // WITHDRAWN code.
                                statusTable.put(bizData.getString("bizdatacode"), bizData.getString("applyno"), bizData.getString("bizdatastatus"));
                            }
                        } else {
                            // A failed code is logged once, with the description mapped from the
                            // response's error code.
                            if (!recordedCodes.contains(bizDataCode)) {
                                appLogInfos.add(assembleRollBackLog(param, bizDataCode, false));
                                //当有重复的业务数据编码时，只需要记录一次错误与日志，切记！！！
                                String errorMsg = BizDataFailStatusEnum.getDesc((String) bizDataCodeResultMap.get(bizDataCode).get("errorcode"));
                                errorMap.put(bizData.getString("bizdatacode"), errorMsg);
                            }
                            recordedCodes.add(bizDataCode);
                        }
                    }

                    // Records and their operate logs are saved together only when at least one
                    // delete succeeded.
                    if (CollectionUtils.isNotEmpty(waitSaveBizDatas)) {
                        HPDIDataServiceHelper.HPDI_BIZDATA_HELPER.update(waitSaveBizDatas.toArray(new DynamicObject[0]));
                        HPDIDataServiceHelper.HPDI_BIZDATAOPERATELOG_HELPER.save(waitSaveOperateLogs.toArray(new DynamicObject[0]));
                    }
                    //更新高级改造数据生成记录
                    if (CollectionUtils.isNotEmpty(bizDataRecordIds)) {
                        SWCDataServiceHelper bizDataRecordHelper = HPDIDataServiceHelper.HPDI_BIZDATARECORD_HELPER;
                        // Linked records are reloaded by id and all set to status "7" in one
                        // update, after the business data update.
                        QFilter qFilter = new QFilter("id", "in", bizDataRecordIds);
                        DynamicObject[] bizDataRecordArray = bizDataRecordHelper.query("id, bizdatastatus",qFilter.toArray());
                        for (DynamicObject bizDataRecord : bizDataRecordArray) {
                            bizDataRecord.set("bizdatastatus", "7");
                        }
                        bizDataRecordHelper.update(bizDataRecordArray);
                    }
                    // Called even when the table is empty.
                    BizDataBillEntryHelper.updateTransSalaryStatus(statusTable);
                }
            }
        }

        if (CollectionUtils.isNotEmpty(appLogInfos)) {
            LogServiceHelper.addBatchLog(appLogInfos);
        }
        return errorMap;
    }

    /**
     * Builds, but does not save, one application log entry for a code. The app id comes from
     * param's "appNumber" through the metadata cache and falls back to a single space when the
     * number is empty or unknown; the object id is param's "billFormId".
     */
    public static AppLogInfo assembleRollBackLog(Map<String, Object> param, String code, Boolean isSuccess) {
        // 发放异动回退
        String rollBack = HPDIResMgrBusiness.getMsgOfRollback();

        AppLogInfo appLogInfo = new AppLogInfo();
        String appNumber = (String) param.get("appNumber");
        String appId = " ";
        if (StringUtils.isNotEmpty(appNumber)) {
            AppInfo appInfo = AppMetadataCache.getAppInfo(appNumber);
            if (null != appInfo) {
                appId = appInfo.getId();
            }
        }
        appLogInfo.setBizAppID(appId);
        appLogInfo.setBizObjID((String) param.get("billFormId"));
        appLogInfo.setOpName(rollBack);

        // isSuccess is unboxed here, so it must not be null; it only chooses between the success
        // and failure message for the code.
        if (isSuccess) {
            String successMsg = HPDIResMgrBusiness.getMsgOfRollbackSuccessAssign(code);
            appLogInfo.setOpDescription(successMsg);
        } else {
            String errorMsg = HPDIResMgrBusiness.getMsgOfRollbackFailureAssign(code);
            appLogInfo.setOpDescription(errorMsg);
        }
        return appLogInfo;
    }

    /**
     * 回退的api
     *
     * @param bizDataList
     * @return
     */
    public static Map<String, Object> invokeDeleteBizDataApi(List<DynamicObject> bizDataList) {
        // Sends one entry per record, duplicates included, with only the code and business item
        // id; source "hpdi" and operate "LD" are fixed. Callers read success, message and result
        // entries carrying bizdatacode, status and errorcode from the response.
        Map<String, Object> deleteParam = new HashMap<>(16);
        deleteParam.put("opsystem", "hpdi");
        deleteParam.put("operate", "LD");
        List<Map<String, Object>> subList = new ArrayList<>(bizDataList.size());
        for (DynamicObject bizData : bizDataList) {
            Map<String, Object> subMap = new HashMap<>(4);
            subMap.put("bizdatacode", bizData.getString("bizdatacode"));
            subMap.put("bizitemid", bizData.getLong("bizitem.id"));
            subList.add(subMap);
        }
        deleteParam.put("data", subList);
        Map<String, Object> delResp = HPDIServiceUtils.deleteBizData(deleteParam);
        return delResp;
    }

    /**
     * Builds the same request as invokeDeleteBizDataApi but sends it through
     * HPDIServiceUtils.deleteBizDataForCircle; only the circle path uses it.
     */
    public static Map<String, Object> invokeDeleteBizDataApiForCircle(List<DynamicObject> bizDataList) {
        Map<String, Object> deleteParam = new HashMap<>(16);
        deleteParam.put("opsystem", "hpdi");
        deleteParam.put("operate", "LD");
        List<Map<String, Object>> subList = new ArrayList<>(bizDataList.size());
        for (DynamicObject bizData : bizDataList) {
            Map<String, Object> subMap = new HashMap<>(4);
            subMap.put("bizdatacode", bizData.getString("bizdatacode"));
            subMap.put("bizitemid", bizData.getLong("bizitem.id"));
            subList.add(subMap);
        }
        deleteParam.put("data", subList);
        Map<String, Object> delResp = HPDIServiceUtils.deleteBizDataForCircle(deleteParam);
        return delResp;
    }

    /**
     * Works on the update-type group in place: each check removes the records it refuses, so the
     * service only receives records that passed both. Failures are keyed "code_id", so several
     * records sharing a code stay distinct in errorMap.
     */
    private static void executeRollBackForUpdateType(Map<String, Object> param, List<DynamicObject> bizDataList,
                                                     Map<String, String> errorMap, List<AppLogInfo> appLogInfos) {
        if (CollectionUtils.isEmpty(bizDataList)) {
            return;
        }
        // 校验是否以当前code最新一条数据进行的异动变更，不是的话不能回退，提示用户回退最新一条变更
        validateLatestRecord(param, bizDataList, errorMap, appLogInfos);
        // 过滤校验
        doFilterChangeForUpdateType(param, bizDataList, errorMap, appLogInfos);
        // Every record may have been refused by now; then nothing is sent.
        if (CollectionUtils.isEmpty(bizDataList)) {
            return;
        }

        // Any exception from the request or the response handling marks every remaining record as
        // failed with the exception message and adds a failure log for each.
        try {
            // 批量变更算薪日期
            Map<String, Object> resp = batchUpdateBlsed(param, bizDataList);
            // 处理回参
            dealUpdateBlsedResult(param, bizDataList, errorMap, appLogInfos, resp);
        } catch (Exception exp) {
            LOGGER.error("...BizDataRollBackHelper.executeRollBackForUpdateType error: ", exp);
            for (DynamicObject bizData : bizDataList) {
                appLogInfos.add(assembleRollBackLog(param, bizData.getString("bizdatacode"), false));
                String key = bizData.getString("bizdatacode") + "_" + bizData.getString("id");
                errorMap.put(key, exp.getMessage());
            }
        }
    }

    /**
     * 执行新增回退流程
     *
     * @param param
     * @param bizDataList
     * @param errorMap
     * @param appLogInfos
     */
    private static void executeRollBackForAddType(Map<String, Object> param, List<DynamicObject> bizDataList,
                                                  Map<String, String> errorMap, List<AppLogInfo> appLogInfos) {
        // Same pattern as the update path but without a latest-record check; failures are keyed by
        // code alone, so records sharing a code overwrite one another in errorMap.
        if (CollectionUtils.isEmpty(bizDataList)) {
            return;
        }
        // 过滤校验
        doFilterChangeForAddType(param, bizDataList, errorMap, appLogInfos);
        if (CollectionUtils.isEmpty(bizDataList)) {
            return;
        }

        // Any exception marks every remaining record as failed with the exception message and adds
        // a failure log for each.
        try {
            // 按照编码批量回退
            Map<String, Object> delResp = invokeDeleteBizDataApiForCircle(bizDataList);
            // 处理回参
            dealDeleteBizDataResult(param, bizDataList, errorMap, appLogInfos, delResp);
        } catch (Exception exp) {
            LOGGER.error("...BizDataRollBackHelper.executeRollBackForAddType error: ", exp);
            for (DynamicObject bizData : bizDataList) {
                appLogInfos.add(assembleRollBackLog(param, bizData.getString("bizdatacode"), false));
                errorMap.put(bizData.getString("bizdatacode"), exp.getMessage());
            }
        }
    }

    /**
     * 处理批量更新算薪日期回参
     *
     * @param param
     * @param bizDataList
     * @param errorMap
     * @param appLogInfos
     * @param resp
     */
    private static void dealUpdateBlsedResult(Map<String, Object> param, List<DynamicObject> bizDataList,
                                              Map<String, String> errorMap, List<AppLogInfo> appLogInfos, Map<String, Object> resp) {
        // success is unboxed, so a response without it throws, which executeRollBackForUpdateType
        // catches and reports for every record.
        Boolean success = (Boolean) resp.get("success");
        String errorMsg = (String) resp.get("message");
        if (success) {
            List<Map<String, Object>> paramList = (List<Map<String, Object>>) resp.get("result");
            // Service results indexed by code, first per code.
            Map<Object, Map<String, Object>> bizDataCodeMap =
                    paramList.stream().collect(Collectors.toMap(map -> map.get("bizdatacode"), Function.identity(), (k1, k2) -> k1));
            List<String> bizDataCodes = bizDataList.stream().map(dy -> dy.getString("bizdatacode")).collect(Collectors.toList());
            QFilter bizDataCodeFilter = new QFilter("bizdatacode", "in", bizDataCodes);
            QFilter typeFilter = new QFilter("billtype", "=", "1");
            // The add-type record of each code is loaded so that its expiry date can be put back;
            // originMap keeps the first one per code.
            DynamicObject[] originBizDataList = HPDIDataServiceHelper.HPDI_BIZDATA_HELPER.
                    query("expirydate, bizdatacode", new QFilter[]{bizDataCodeFilter, typeFilter});
            Map<String, DynamicObject> originMap =
                    Arrays.stream(originBizDataList).collect(Collectors.toMap(dy -> dy.getString("bizdatacode"),
                            Function.identity(), (k1, k2) -> k1));
            // Set by validateLatestRecord; each list is ordered by operate time descending, so
            // element 0 is the latest change not yet rolled back.
            Map<String, List<DynamicObject>> hisMap = (Map<String, List<DynamicObject>>) param.get("operateHisMap");
            List<DynamicObject> waitUpdateBizDataList = new ArrayList<>(bizDataList.size());
            List<DynamicObject> waitUpdateOriginBizDataList = new ArrayList<>(bizDataList.size());
            List<DynamicObject> waitSaveOperateHiss = new ArrayList<>(bizDataList.size());
            List<DynamicObject> waitSaveOperateLogs = new ArrayList<>(bizDataList.size());
            Table<String, String, String> statusTable = HashBasedTable.create();
            for (DynamicObject bizData : bizDataList) {
                String bizDataCode = bizData.getString("bizdatacode");
                Map<String, Object> bizDataMap = bizDataCodeMap.get(bizDataCode);
                if (null != bizDataMap && !bizDataMap.isEmpty()) {
                    String status = (String) bizDataMap.get("status");
                    if ("1".equals(status)) {
                        bizData.set("bizdatastatus", BizDataStatusEnum.WITHDRAWN.getCode());
                        DynamicObject operateHis = hisMap.get(bizDataCode).get(0);

                        // 更新业务数据、业务数据变更还原
                        DynamicObject originBizData = originMap.get(bizDataCode);
                        // Restores the add record's expiry date to its value before the change
                        // being undone. Example: a change that moved the expiry date from d1 to d2
                        // has beforupdatedate d1, so the add record gets d1 back.
                        originBizData.set("expirydate", operateHis.getDate("beforupdatedate"));

                        waitUpdateBizDataList.add(bizData);
                        waitUpdateOriginBizDataList.add(originBizData);
                        // 保存回退变更信息
                        waitSaveOperateHiss.add(assembleOperateHis(operateHis, bizData,
                                BizDataOperateEnum.OPERATE_ROLLBACK_UPDATE.getCode()));
                        // 保存状态、失效日期操作日志
                        waitSaveOperateLogs.add(assembleOperateLog(operateHis, bizData,
                                BizDataUpdateFieldEnum.FIELD_BIZDATASTATUS.getCode()));
                        // Two operate logs per record, one for the status and one for the expiry
                        // date, whose before value is this update record's expiry date and after
                        // value the restored date.
                        waitSaveOperateLogs.add(assembleOperateLog(operateHis, bizData,
                                BizDataUpdateFieldEnum.FIELD_EXPIRYDATE.getCode()));
                        appLogInfos.add(assembleRollBackLog(param, bizDataCode, true));
                        if ("1".equals(bizData.getString("submission"))) {
                            statusTable.put(bizData.getString("bizdatacode"), bizData.getString("applyno"),
                                    bizData.getString("bizdatastatus"));
                        }
                    } else {
                        // A missing error code becomes the string "null" before the description
                        // lookup.
                        String errorCode = String.valueOf(bizDataMap.get("errorcode"));
                        appLogInfos.add(assembleRollBackLog(param, bizDataCode, false));
                        String key = bizDataCode + "_" + bizData.getString("id");
                        errorMap.put(key, BizDataFailStatusEnum.getDesc(errorCode));
                    }
                } else {
                    // A record without a result entry, including one that batchUpdateBlsed left
                    // out for lack of history, is only logged and gets no errorMap entry.
                    LOGGER.info(MessageFormat.format("{0}：return param is null!", bizDataCode));
                }
            }
            // All five writes happen only when at least one record succeeded; update records are
            // saved before the restored add records.
            if (CollectionUtils.isNotEmpty(waitUpdateBizDataList)) {
                HPDIDataServiceHelper.HPDI_BIZDATA_HELPER.update(waitUpdateBizDataList.toArray(new DynamicObject[0]));
                HPDIDataServiceHelper.HPDI_BIZDATA_HELPER.update(waitUpdateOriginBizDataList.toArray(new DynamicObject[0]));
                HPDIDataServiceHelper.HPDI_BIZDATAOPERATEHIS_HELPER.save(waitSaveOperateHiss.toArray(new DynamicObject[0]));
                HPDIDataServiceHelper.HPDI_BIZDATAOPERATELOG_HELPER.save(waitSaveOperateLogs.toArray(new DynamicObject[0]));
                BizDataBillEntryHelper.updateTransSalaryStatus(statusTable);
            }
        } else {
            // The service failed as a whole, so each record gets the response message under its
            // code_id key.
            LOGGER.info(" ...BizDataRollBackHelper.dealUpdateBlsedResult： All of bizData is rollback fail!");
            bizDataList.forEach(bizData -> {
                String bizDataCode = bizData.getString("bizdatacode");
                appLogInfos.add(assembleRollBackLog(param, bizDataCode, false));
                String key = bizDataCode + "_" + bizData.getString("id");
                errorMap.put(key, errorMsg);
            });
        }
    }

    /**
     * 处理删除业务数据回参
     *
     * @param param
     * @param bizDataList
     * @param errorMap
     * @param appLogInfos
     * @param resp
     */
    private static void dealDeleteBizDataResult(Map<String, Object> param, List<DynamicObject> bizDataList,
                                                Map<String, String> errorMap, List<AppLogInfo> appLogInfos, Map<String, Object> resp) {
        // Handles the delete response for the circle path; a withdrawn add record also withdraws
        // the still-pushed update-type records of its code.
        Boolean success = (Boolean) resp.get("success");
        String errorMsg = (String) resp.get("message");
        if (success) {
            List<Map<String, Object>> paramList = (List<Map<String, Object>>) resp.get("result");
            Map<Object, Map<String, Object>> bizDataCodeMap =
                    paramList.stream().collect(Collectors.toMap(map -> map.get("bizdatacode"), Function.identity(), (k1, k2) -> k1));
            List<DynamicObject> waitUpdateBizDataList = new ArrayList<>(bizDataList.size());
            List<DynamicObject> waitSaveOperateLogs = new ArrayList<>(bizDataList.size());
            Table<String, String, String> statusTable = HashBasedTable.create();
            for (DynamicObject bizData : bizDataList) {
                String bizDataCode = bizData.getString("bizdatacode");
                Map<String, Object> bizDataMap = bizDataCodeMap.get(bizDataCode);
                if (null != bizDataMap && !bizDataMap.isEmpty()) {
                    String status = (String) bizDataMap.get("status");
                    if ("1".equals(status)) {
                        bizData.set("bizdatastatus", BizDataStatusEnum.WITHDRAWN.getCode());
                        waitUpdateBizDataList.add(bizData);
                        // Status log from PUSHED_SALARY to WITHDRAWN in the non-horizontal model
                        // type, with the add-rollback operate type.
                        waitSaveOperateLogs.add(assembleOperateLogForStatus(bizData, false, BizDataStatusEnum.PUSHED_SALARY.getDesc(),
                                BizDataStatusEnum.WITHDRAWN.getDesc(), BizDataOperateEnum.OPERATE_ROLLBACK_ADD.getCode()));
                        appLogInfos.add(assembleRollBackLog(param, bizDataCode, true));
                        if ("1".equals(bizData.getString("submission"))) {
                            statusTable.put(bizData.getString("bizdatacode"), bizData.getString("applyno"),
                                    bizData.getString("bizdatastatus"));
                        }
                    } else {
                        String errorCode = String.valueOf(bizDataMap.get("errorcode"));
                        appLogInfos.add(assembleRollBackLog(param, bizDataCode, false));
                        // Keyed by code alone, like the other add-type error keys.
                        errorMap.put(bizDataCode, BizDataFailStatusEnum.getDesc(errorCode));
                    }
                } else {
                    LOGGER.info(MessageFormat.format("{0}：return param is null!", bizDataCode));
                }
            }
            if (CollectionUtils.isNotEmpty(waitUpdateBizDataList)) {
                HPDIDataServiceHelper.HPDI_BIZDATA_HELPER.update(waitUpdateBizDataList.toArray(new DynamicObject[0]));
                HPDIDataServiceHelper.HPDI_BIZDATAOPERATELOG_HELPER.save(waitSaveOperateLogs.toArray(new DynamicObject[0]));
                // After saving, update-type records ("2") of the withdrawn codes that are still
                // PUSHED_SALARY are set to WITHDRAWN too; they get no operate log, but submitted
                // ones join the status table.
                List<String> bizDataCodes =
                        waitUpdateBizDataList.stream().map(dy -> dy.getString("bizdatacode")).collect(Collectors.toList());
                QFilter filter = new QFilter("bizdatacode", "in", bizDataCodes);
                filter.and("bizdatastatus", "=", BizDataStatusEnum.PUSHED_SALARY.getCode());
                filter.and("billtype", "=", "2");
                DynamicObject[] bizDataArr = HPDIDataServiceHelper.HPDI_BIZDATA_HELPER.query(
                        "id, bizdatastatus, bizdatacode, submission, applyno", new QFilter[]{filter});
                // 新增后面的异动数据也要一起修改
                if (!SWCArrayUtils.isEmpty(bizDataArr)) {
                    for (DynamicObject bizData : bizDataArr) {
                        bizData.set("bizdatastatus", BizDataStatusEnum.WITHDRAWN.getCode());
                        if ("1".equals(bizData.getString("submission"))) {
                            statusTable.put(bizData.getString("bizdatacode"), bizData.getString("applyno"),
                                    bizData.getString("bizdatastatus"));
                        }
                    }
                    HPDIDataServiceHelper.HPDI_BIZDATA_HELPER.update(bizDataArr);
                }
                // One status update covers both the add records and the follow-up update records.
                BizDataBillEntryHelper.updateTransSalaryStatus(statusTable);
            }
        } else {
            LOGGER.info(" ...BizDataRollBackHelper.dealDeleteBizDataResult： All of bizData is rollback fail!");
            bizDataList.forEach(bizData -> {
                String bizDataCode = bizData.getString("bizdatacode");
                appLogInfos.add(assembleRollBackLog(param, bizDataCode, false));
                // The service failed as a whole, so each code gets the response message.
                errorMap.put(bizDataCode, errorMsg);
            });
        }
    }

    /**
     * 批量将变更记录表中的算薪日期回退
     *
     * @param param
     * @param bizDataList
     * @return
     */
    private static Map<String, Object> batchUpdateBlsed(Map<String, Object> param, List<DynamicObject> bizDataList) {
        // Returns null without calling the service when param holds no "operateHisMap", as after
        // validateLatestRecord found no history at all.
        Map<String, List<DynamicObject>> hisMap = (Map<String, List<DynamicObject>>) param.get("operateHisMap");
        if (null == hisMap) {
            return null;
        }
        Map<String, Object> reqMap = Maps.newHashMapWithExpectedSize(2);
        reqMap.put("opsystem", "hpdi");
        List<Map<String, Object>> paramList = new ArrayList<>(bizDataList.size());
        for (DynamicObject bizData : bizDataList) {
            String bizDataCode = bizData.getString("bizdatacode");
            Map<String, Object> paramMap = new HashMap<>(16);
            paramMap.put("bizdatacode", bizDataCode);
            paramMap.put("bizitemid", bizData.getLong("bizitem.id"));
            // Each entry asks the service, with operate "1", to set the record's bsled back to the
            // beforupdatedate of its latest history row.
            paramMap.put("operate", "1");
            List<DynamicObject> operateHiss = hisMap.get(bizDataCode);
            // Records without a remaining history row are left out of the request, so
            // dealUpdateBlsedResult finds no result for them.
            if (CollectionUtils.isEmpty(operateHiss)) {
                continue;
            }

            paramMap.put("bsled", operateHiss.get(0).getDate("beforupdatedate"));
            paramList.add(paramMap);
        }
        reqMap.put("data", paramList);
        Map<String, Object> resp = HPDIServiceUtils.updateBlsed(reqMap);
        // The full response is logged as JSON.
        LOGGER.info(MessageFormat.format("batchUpdateBlsed is: {0}", JSON.toJSONString(resp)));
        return resp;
    }

    /**
     * 对待回退的新增数据进行校验过滤，未通过校验的数据从待操作列表中移除
     *
     * @param param
     * @param bizDataList
     */
    private static void doFilterChangeForAddType(Map<String, Object> param, List<DynamicObject> bizDataList,
                                                 Map<String, String> errorMap, List<AppLogInfo> appLogInfos) {
        // Runs BizDataCODFilter and the period filter on a copy, then removes refused records from
        // the caller's list through the iterator, adding a failure log and an errorMap entry keyed
        // by code for each.
        if (CollectionUtils.isEmpty(bizDataList)) {
            return;
        }

        Map<String, Object> queryMap = new HashMap<>(4);
        queryMap.put("billtype", "1");
        PeriodDateFilter periodDateFilter = new PeriodDateFilter();
        // The period filter adds query conditions derived from the records and is also a link of
        // the chain.
        queryMap.putAll(periodDateFilter.getQueryMap(bizDataList));
        // 业务数据拷贝一份进行过滤
        List<DynamicObject> copyBizDataList = new ArrayList<>(bizDataList.size());
        copyBizDataList.addAll(bizDataList);

        Map<String, Map<String, Object>> responses = new HashMap<>(4);
        // 校验数据是否可回退
        BizDataFilterChain filterChain = new BizDataFilterChain();
        filterChain.addFilter(new BizDataCODFilter());
        filterChain.addFilter(periodDateFilter);
        filterChain.doFilter(queryMap, copyBizDataList, filterChain, responses);
        // 有过滤信息表示不允许回退的，记录错误并写日志
        if (MapUtils.isNotEmpty(responses)) {
            Iterator<DynamicObject> it = bizDataList.iterator();
            while (it.hasNext()) {
                DynamicObject bizData = it.next();
                String bizDataCode = bizData.getString("bizdatacode");
                Map<String, Object> responseMap = responses.get(bizDataCode);
                // Reads the entry for every record once any response exists; a record whose error
                // message is empty stays in the list.
                if (!SWCObjectUtils.isEmpty(responseMap.get("key_result_error_msg"))) {
                    appLogInfos.add(assembleRollBackLog(param, bizDataCode, false));
                    errorMap.put(bizDataCode, String.valueOf(responseMap.get("key_result_error_msg")));
                    it.remove();
                }
            }
        }
    }

    /**
     * 根据code分组，校验最新一条变更记录的单据id是否与待回退单据一致，不一致则不允许回退
     *
     * @param param
     * @param bizDataList
     * @param errorMap
     */
    private static void validateLatestRecord(Map<String, Object> param, List<DynamicObject> bizDataList,
                                             Map<String, String> errorMap, List<AppLogInfo> appLogInfos) {
        // Refuses an update-type record that is not the latest live change of its code, and leaves
        // the grouped history in param as "operateHisMap" for batchUpdateBlsed and
        // dealUpdateBlsedResult.
        List<String> bizDataCodes = bizDataList.stream().map(bizData -> bizData.getString("bizdatacode"))
                .collect(Collectors.toList());
        QFilter[] filters = new QFilter[]{new QFilter(CURRENT_BIZDATACODE, "in", bizDataCodes)};
        // Ordered by operate time descending; groupingBy keeps that order, so element 0 of each
        // group is the newest row.
        DynamicObject[] operateHiss = HPDIDataServiceHelper.HPDI_BIZDATAOPERATEHIS_HELPER.
                query("bizdata.id, currentbizdatacode, operatetime, operatetype, afterupdatedate, beforupdatedate",
                        filters, "operatetime desc");
        // With no history at all, "operateHisMap" is not set and every record passes.
        if (SWCArrayUtils.isEmpty(operateHiss)) {
            return;
        }

        // 先排除已回退的数据
        Set<Long> rollbackIds =
                Arrays.stream(operateHiss).filter(his -> rollbackOpTypes.contains(his.getString("operatetype")))
                        .map(his -> his.getLong("bizdata.id")).collect(Collectors.toSet());
        // Drops every history row of a record that already has a rollback row, not only the
        // rollback row itself. Example: code C with rows for id 9 (rollback, t3), id 8 (t2) and id
        // 7 (t1) keeps [8, 7]; rolling back 8 passes, 7 is refused.
        Map<String, List<DynamicObject>> opHisMap = Arrays.stream(operateHiss)
                .filter(his -> !rollbackIds.contains(his.getLong("bizdata.id")))
                .collect(Collectors.groupingBy(his -> his.getString(CURRENT_BIZDATACODE)));
        // Overwrites any earlier value in the caller's param map, where it stays after this method
        // returns.
        param.put("operateHisMap", opHisMap);
        Iterator<DynamicObject> it = bizDataList.iterator();
        while (it.hasNext()) {
            DynamicObject bizData = it.next();
            String bizDataCode = bizData.getString("bizdatacode");
            List<DynamicObject> subHiss = opHisMap.get(bizDataCode);
            // A record whose code has no remaining history passes this check.
            if (CollectionUtils.isEmpty(subHiss)) {
                continue;
            }
            DynamicObject latestHis = subHiss.get(0);
            // Only the newest remaining row counts; an older change of the same code is refused
            // with the expiry-date-changed message.
            if (bizData.getLong("id") != latestHis.getLong("bizdata.id")) {
                appLogInfos.add(assembleRollBackLog(param, bizDataCode, false));
                String key = bizDataCode + "_" + bizData.getString("id");
                errorMap.put(key, HPDIResMgrBusiness.getMsgOfExpiryDateHasChanged());
                it.remove();
            }
        }
    }

    /**
     * 根据校验链过滤待回退的异动数据
     *
     * @param param
     * @param bizDataList
     * @param errorMap
     */
    private static void doFilterChangeForUpdateType(Map<String, Object> param, List<DynamicObject> bizDataList,
                                                    Map<String, String> errorMap, List<AppLogInfo> appLogInfos) {
        // Like doFilterChangeForAddType but for billtype "2": the chain runs
        // BizDataUpdateCODFilter and BizDataOperateFilter, the period filter only supplies query
        // conditions, and errors are keyed "code_id".
        if (CollectionUtils.isEmpty(bizDataList)) {
            return;
        }

        Map<String, Object> queryMap = new HashMap<>(16);
        queryMap.put("billtype", "2");
        PeriodDateFilter periodDateFilter = new PeriodDateFilter();
        queryMap.putAll(periodDateFilter.getQueryMap(bizDataList));
        // 业务数据复制一份进行过滤
        List<DynamicObject> copyBizDataList = new ArrayList<>(bizDataList.size());
        copyBizDataList.addAll(bizDataList);

        Map<String, Map<String, Object>> responses = new HashMap<>(4);
        // 校验数据是否可回退
        BizDataFilterChain filterChain = new BizDataFilterChain();
        filterChain.addFilter(new BizDataUpdateCODFilter());
        filterChain.addFilter(new BizDataOperateFilter());
        filterChain.doFilter(queryMap, copyBizDataList, filterChain, responses);
        // 有过滤信息表示不允许回退的，记录错误并写日志
        if (MapUtils.isNotEmpty(responses)) {
            Iterator<DynamicObject> it = bizDataList.iterator();
            while (it.hasNext()) {
                DynamicObject bizData = it.next();
                String bizDataCode = bizData.getString("bizdatacode");
                Map<String, Object> responseMap = responses.get(bizDataCode);
                // Reads the entry for every record once any response exists; a record whose error
                // message is empty stays in the list.
                if (!SWCObjectUtils.isEmpty(responseMap.get("key_result_error_msg"))) {
                    appLogInfos.add(assembleRollBackLog(param, bizDataCode, false));
                    String key = bizDataCode + "_" + bizData.getString("id");
                    errorMap.put(key, String.valueOf(responseMap.get("key_result_error_msg")));
                    it.remove();
                }
            }
        }
    }

    /**
     * Builds, but does not save, a history row for the rollback. The dates are reversed from the
     * undone change: the new before date is the update record's current expiry date and the new
     * after date is the old row's beforupdatedate; both codes take the old row's current code, and
     * the operator and time are the current user and now.
     */
    private static DynamicObject assembleOperateHis(DynamicObject recordDy, DynamicObject bizData, String operateType) {
        DynamicObject bizDataHis = HPDIDataServiceHelper.HPDI_BIZDATAOPERATEHIS_HELPER.generateEmptyDynamicObject();
        bizDataHis.set("bizdata", bizData.getLong("id"));
        bizDataHis.set("empposorgrel", bizData.getDynamicObject("empposorgrel").getPkValue());
        bizDataHis.set("bizitem", bizData.getDynamicObject("bizitem").getPkValue());
        bizDataHis.set("afterupdatedate", recordDy.getDate("beforupdatedate"));
        bizDataHis.set(CURRENT_BIZDATACODE, recordDy.getString(CURRENT_BIZDATACODE));
        bizDataHis.set("operatebizdatacode", recordDy.getString(CURRENT_BIZDATACODE));
        bizDataHis.set("beforupdatedate", bizData.getDate("expirydate"));
        bizDataHis.set("operatetype", operateType);
        bizDataHis.set("operater", RequestContext.get().getCurrUserId());
        bizDataHis.set("operatetime", new Date());
        return bizDataHis;
    }

    /**
     * Builds an unsaved operate log for one field, always with operate type
     * OPERATE_ROLLBACK_UPDATE and model type "1".
     */
    private static DynamicObject assembleOperateLog(DynamicObject recordDy, DynamicObject bizData,
                                                    String updateField) {
        DynamicObject operateLog =
                HPDIDataServiceHelper.HPDI_BIZDATAOPERATELOG_HELPER.generateEmptyDynamicObject();
        operateLog.set("dataid", bizData.getLong("id"));
        operateLog.set("modeltype", "1");
        operateLog.set("empposorgrel", bizData.getDynamicObject("empposorgrel"));
        operateLog.set("salaryfile", bizData.getDynamicObject("salaryfile"));
        operateLog.set("adminorg", bizData.getDynamicObject("empposorgrel.adminorg"));
        operateLog.set("bizitemgroup", bizData.getDynamicObject("bizitemgroup"));
        operateLog.set("bizdatacode", bizData.getString("bizdatacode"));
        operateLog.set("bizitem", bizData.getDynamicObject("bizitem"));
        operateLog.set("bizdatadim", bizData.getDynamicObject("bizdatadim"));
        operateLog.set("operatetype", BizDataOperateEnum.OPERATE_ROLLBACK_UPDATE.getCode());
        operateLog.set("updatefield", updateField);
        // For the expiry-date field, before is the update record's expiry date and after the date
        // being restored, each formatted by SWCDateTimeUtils or left null; any other field is
        // logged as the status change from PUSHED_SALARY to WITHDRAWN.
        if (BizDataUpdateFieldEnum.FIELD_EXPIRYDATE.getCode().equals(updateField)) {
            String beforeUpdate = null;
            String afterUpdate = null;
            beforeUpdate = null == bizData.getDate("expirydate") ? null : SWCDateTimeUtils.formatDate(bizData.getDate("expirydate"));
            afterUpdate = null == recordDy.getDate("beforupdatedate") ? null : SWCDateTimeUtils.formatDate(recordDy.getDate("beforupdatedate"));
            operateLog.set("beforeupdate", beforeUpdate);
            operateLog.set("afterupdate", afterUpdate);
        } else {
            operateLog.set("beforeupdate", BizDataStatusEnum.PUSHED_SALARY.getDesc());
            operateLog.set("afterupdate", BizDataStatusEnum.WITHDRAWN.getDesc());
        }
        return operateLog;
    }

    /**
     * Status-change log with descriptions and operate type supplied by the caller; horizontal
     * records get model type "2" and no business item.
     */
    public static DynamicObject assembleOperateLogForStatus(DynamicObject bizData, boolean isHorizontal,
                                                            String beforeUpdate, String afterUpdate, String operateType) {
        DynamicObject operateLog =
                HPDIDataServiceHelper.HPDI_BIZDATAOPERATELOG_HELPER.generateEmptyDynamicObject();
        operateLog.set("dataid", bizData.getLong("id"));
        String modelType = isHorizontal ? "2" : "1";
        operateLog.set("modeltype", modelType);
        operateLog.set("empposorgrel", bizData.getDynamicObject("empposorgrel"));
        operateLog.set("salaryfile", bizData.getDynamicObject("salaryfile"));
        operateLog.set("adminorg", bizData.getDynamicObject("empposorgrel.adminorg"));
        operateLog.set("bizitemgroup", bizData.getDynamicObject("bizitemgroup"));
        operateLog.set("bizdatacode", bizData.getString("bizdatacode"));
        if (!isHorizontal) {
            operateLog.set("bizitem", bizData.getDynamicObject("bizitem"));
        }
        operateLog.set("bizdatadim", bizData.getDynamicObject("bizdatadim"));
        operateLog.set("operatetype", operateType);
        operateLog.set("updatefield", BizDataUpdateFieldEnum.FIELD_BIZDATASTATUS.getCode());
        operateLog.set("beforeupdate", beforeUpdate);
        operateLog.set("afterupdate", afterUpdate);
        return operateLog;
    }

    /**
     * 先按照生效日期降序，生效日期相同的再按照算薪日期降序排列
     *
     * @param bizDataList
     */
    private static void sortByEffectiveDateAndCalSalaryDate(List<DynamicObject> bizDataList) {
        // Records that SWCObjectUtils treats as empty sort after all others, since Boolean.compare
        // orders false before true; otherwise the later effective date comes first, and equal
        // effective dates fall back to the later calculation date.
        bizDataList.sort((bizData1, bizData2) -> {
            if (SWCObjectUtils.isEmpty(bizData1) || SWCObjectUtils.isEmpty(bizData2)) {
                return Boolean.compare(SWCObjectUtils.isEmpty(bizData1), SWCObjectUtils.isEmpty(bizData2));
            }
            Date effectiveDate1 = bizData1.getDate("effectivedate");
            Date effectiveDate2 = bizData2.getDate("effectivedate");
            int ret = compareDate(effectiveDate1, effectiveDate2);
            if (0 == ret) {
                Date calSalaryDate1 = bizData1.getDate("calsalarydate");
                Date calSalaryDate2 = bizData2.getDate("calsalarydate");
                ret = compareDate(calSalaryDate1, calSalaryDate2);
            }
            return ret;
        });
    }

    /**
     * Descending order with nulls first: a null first date returns -1, so a record without a date
     * sorts ahead of every dated one, and two dates compare as date2 against date1. Example: d1
     * later than d2 gives a negative result, putting d1 first.
     */
    private static int compareDate(Date date1, Date date2) {
        int ret;
        if (null == date1 && null != date2) {
            ret = -1;
        } else if (null != date1 && null == date2) {
            ret = 1;
        } else if (null == date1 && null == date2) {
            ret = 0;
        } else {
            ret = date2.compareTo(date1);
        }
        return ret;
    }
}
