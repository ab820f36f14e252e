/*
 * Two public services update business data from lists of maps and write each record's outcome back
 * into that same map under success, errorcode and message. changeDepemp checks a batch envelope
 * under a per-batch distributed lock, validates each record's code, employee and part-time
 * experience against stored data, then sets the new depemp on matching business data and their
 * linked records in 500-record chunks. updateBizData checks required fields, then for each
 * 500-record chunk loads business data, horizontal records and salary files and changes status,
 * salary file and expiry date in memory. It builds operate logs and histories, then saves
 * everything, updates bill statuses and sends notifications in a new transaction per chunk.
 * Validation must run before any update, and log rows must be built before the field they describe
 * is changed.
 */
package kd.swc.hpdi.business.helper;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Lists;
import com.google.common.collect.Table;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.swc.hpdi.common.enums.BizDataUpdateFieldEnum;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.enums.BizDataFailStatusEnum;
import kd.swc.hsbp.common.enums.BizDataOperateEnum;
import kd.swc.hsbp.common.enums.BizDataStatusEnum;
import kd.swc.hsbp.common.util.SWCArrayUtils;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

import org.apache.commons.collections4.MapUtils;

/**
 * kd.swc.hpdi.business.helper.BizDataUpdateHelper
 * 业务数据更新服务
 */
public class BizDataUpdateHelper {

    private static final Log LOGGER = LogFactory.getLog(BizDataUpdateHelper.class);

    /**
     * Upper bound on the records list in one changeDepemp call; a larger list fails the whole
     * batch before any record is looked at.
     */
    private static final int BATCH_SIZE_MAX = 10000;

    /**
     * Upper bound on the list passed to updateBizData; 5001 records return success FALSE with
     * nothing processed.
     */
    private static final int UPDATE_BATCH_SIZE_MAX = 5000;

    /**
     * Keys kept on each record of changeDepemp's returned data; every other key is stripped by
     * clearResultNoNeedField.
     */
    private static final Set<String> RESERVED_FIELD = new HashSet<>(16);

    static {
        RESERVED_FIELD.add("success");
        RESERVED_FIELD.add("errorcode");
        RESERVED_FIELD.add("message");
        RESERVED_FIELD.add("bizdatacode");
    }

    /**
     * 按指定参数生成key，以下划线连接
     */
    public static String getKey(Object... params) {
        // Joins the string forms of the arguments with underscores, so getKey("BD01", 42L) gives
        // "BD01_42"; a null argument is appended as "null". Both sides of a lookup must build the
        // key from the same values in the same order.
        StringBuilder buf = new StringBuilder();
        for (Object param : params) {
            if (buf.length() > 0) {
                buf.append('_');
            }
            buf.append(param);
        }
        return buf.toString();
    }

    /**
     * 更新业务数据的兼职经历
     */
    public Map<String, Object> changeDepemp(Map<String, Object> param) {
        // The outer success is TRUE whenever processData returns, even if it flagged the batch or
        // its records as failed; only an exception gives success FALSE. The per-record results
        // travel inside "data".
        Map<String, Object> result = new HashMap<>();
        try {
            Map<String, Object> returnData = processData(param);

            // Strips the records in place but leaves the envelope's own keys such as batchnum,
            // success and errorcode.
            clearResultNoNeedField(returnData);

            result.put("success", Boolean.TRUE);
            result.put("data", returnData);
        } catch (Exception exc) {
            LOGGER.error("... BizDataHelper.changeDepemp execute exception ...", exc);

            result.put("success", Boolean.FALSE);
            result.put("message", BizDataFailStatusEnum.FAILSTATUS_0.getDesc());
        }
        return result;
    }

    /**
     * Rejects the batch when data is empty, larger than BATCH_SIZE_MAX or has no batchnum, writing
     * success FALSE and an errorcode onto the envelope map itself. In every case the same map
     * object is returned, so the caller sees the flags it set.
     */
    private Map<String, Object> processData(Map<String, Object> param) {

        LOGGER.info("... Processing params begin. Data batchnum: {} ...", param.get("batchnum"));

        // Unchecked cast; a value that is not a list throws ClassCastException, which changeDepemp
        // catches and turns into an overall failure.
        List<Map<String, Object>> data = (List<Map<String, Object>>) param.get("data");
        if (CollectionUtils.isEmpty(data)) {
            LOGGER.info("... Processing data is empty! Data batchnum: {} ...", param.get("batchnum"));
            param.put("success", Boolean.FALSE);
            param.put("errorcode", BizDataFailStatusEnum.FAILSTATUS_0.getCode());
            return param;
        }

        if (data.size() > BATCH_SIZE_MAX) {
            // 单次处理最多10000条
            LOGGER.info("... Processing data size more than 10000! Data batchnum: {} ...", param.get("batchnum"));
            param.put("success", Boolean.FALSE);
            param.put("errorcode", BizDataFailStatusEnum.FAILSTATUS_0.getCode());
            return param;
        }

        // A batchnum that is not a String throws ClassCastException here rather than being treated
        // as empty.
        if (SWCStringUtils.isEmpty((String) param.get("batchnum"))) {
            LOGGER.info("... Processing data is empty! Data batchnum: {} ...", param.get("batchnum"));
            param.put("success", Boolean.FALSE);
            param.put("errorcode", BizDataFailStatusEnum.FAILSTATUS_4000.getCode());
            return param;
        }

        // The lock name includes the batch number, so two calls with the same batchnum do not
        // process at once. When the lock is busy the records are left untouched, with no success
        // flag, and the call still returns normally.
        DLock lock = DLock.create("changedepemplock" + param.get("batchnum"));
        try {
            if (lock.tryLock()) {

                doValidateAndSave(data);
            } else {
                LOGGER.info("... Acquire Lock fail. Input param is processing ...");
            }
        } finally {
            // Runs in finally so the lock is released and closed even when validation or saving
            // throws.
            lock.unlock();
            lock.close();
        }

        LOGGER.info("... Processing params end. Data batchnum: {} ...", param.get("batchnum"));

        return param;
    }

    // 删除返回结果data中无需字段(保留success message errorcode bizdatacode字段)
    private void clearResultNoNeedField(Map<String, Object> result) {
        // The records list sits under "data"; when it is missing or empty there is nothing to
        // strip.
        List<Map<String, Object>> data = (List<Map<String, Object>>) result.get("data");
        if (CollectionUtils.isEmpty(data)) {
            return;
        }

        for (Map<String, Object> record : data) {
            // removeIf on the key set edits the caller's record maps directly. A record with
            // bizdatacode, employeeid, depempid, success and errorcode keeps only bizdatacode,
            // success and errorcode.
            record.keySet().removeIf(key -> !RESERVED_FIELD.contains(key));
        }
    }

    /**
     * Validation only ever sets success FALSE, so records that pass have no success key; the
     * filter's getOrDefault(TRUE) is what lets them through to the update.
     */
    private void doValidateAndSave(List<Map<String, Object>> data) {

        // 参数校验
        validateParamData(data);

        // 筛选校验通过数据
        List<Map<String, Object>> checkPassData = data.stream()
                .filter(rec -> (Boolean) rec.getOrDefault("success", Boolean.TRUE)).collect(Collectors.toList());

        // 处理并更新数据
        handleBizDataDepemp(checkPassData);
    }

    /**
     * Runs in two passes. The first checks that bizdatacode, employeeid and depempid are present
     * and collects their values. The second checks them against stored data. Each check ends with
     * continue, so a record carries the code of the first check it fails and never more than one.
     */
    private void validateParamData(List<Map<String, Object>> data) {

        Set<String> bizDataCodes = new HashSet<>(data.size());
        Set<Long> employeeIds = new HashSet<>(data.size());
        Set<Long> depempIds = new HashSet<>(data.size());
        // 待校验的有效数据
        List<Map<String, Object>> successList = new ArrayList<>(data.size());

        for (Map<String, Object> record : data) {
            // Presence is checked in the order code, employee, depemp; a record missing both code
            // and employee gets only the 4007 code.
            if (SWCObjectUtils.isEmpty(record.get("bizdatacode"))) {
                record.put("success", Boolean.FALSE);
                record.put("errorcode", BizDataFailStatusEnum.FAILSTATUS_4007.getCode());
                record.put("message", BizDataFailStatusEnum.FAILSTATUS_4007.getDesc());
                continue;
            }

            if (SWCObjectUtils.isEmpty(record.get("employeeid"))) {
                record.put("success", Boolean.FALSE);
                record.put("errorcode", BizDataFailStatusEnum.FAILSTATUS_4211.getCode());
                record.put("message", BizDataFailStatusEnum.FAILSTATUS_4211.getDesc());
                continue;
            }

            if (SWCObjectUtils.isEmpty(record.get("depempid"))) {
                record.put("success", Boolean.FALSE);
                record.put("errorcode", BizDataFailStatusEnum.FAILSTATUS_4212.getCode());
                record.put("message", BizDataFailStatusEnum.FAILSTATUS_4212.getDesc());
                continue;
            }

            // The code is cast to String, so a non-String bizdatacode throws and aborts the whole
            // batch instead of marking one record.
            bizDataCodes.add((String) record.get("bizdatacode"));
            employeeIds.add(MapUtils.getLong(record, "employeeid"));
            depempIds.add(MapUtils.getLong(record, "depempid"));

            successList.add(record);
        }

        // When no record passes the presence checks, the database queries are skipped entirely.
        if (CollectionUtils.isEmpty(successList)) {
            return;
        }

        // 业务数据
        SWCDataServiceHelper bizDataHelper = HPDIDataServiceHelper.HPDI_BIZDATA_HELPER;
        // Filters by code and employee together; the grouping below keys rows by both, so a code
        // that exists only for another employee does not match.
        QFilter bizDataFilter = new QFilter("bizdatacode", "in", bizDataCodes);
        bizDataFilter.and("depemp.employee.id", "in", employeeIds);

        DynamicObject[] bizDataArr = bizDataHelper
                .query("bizdatacode,bizdatastatus,depemp.employee.id,bizdatarecord.id", new QFilter[] {bizDataFilter});
        // Grouped because one code and employee pair can map to several rows; only the first row's
        // status is checked below.
        Map<String, List<DynamicObject>> bizDataMap = Arrays.stream(bizDataArr)
                .collect(Collectors.groupingBy(dy -> getKey(dy.get("bizdatacode"), dy.get("depemp.employee.id"))));

        // 兼职
        SWCDataServiceHelper depempHelper = new SWCDataServiceHelper("hrpi_depemp");
        QFilter depempFilter = new QFilter("id", "in", depempIds);
        DynamicObject[] depempArr = depempHelper.query("employee.id", new QFilter[] {depempFilter});
        // toMap has no merge function; this holds because the query filters on the unique id, so
        // each id appears at most once.
        Map<Long, DynamicObject> depempMap =
                Arrays.stream(depempArr).collect(Collectors.toMap(dy -> dy.getLong("id"), dy -> dy));

        // Holds codes of records that passed every database check. Only the first such record for
        // a code passes; later ones with the same code get 4216. A record that failed an earlier
        // check does not claim its code.
        Set<String> existsCheckPassCodes = new HashSet<>(successList.size());

        for (Map<String, Object> record : successList) {
            String bizDataCode = (String) record.get("bizdatacode");
            Long employeeId = MapUtils.getLong(record, "employeeid");
            Long depempId = MapUtils.getLong(record, "depempid");

            // Built with the same getKey order as the grouping above, code then employee id.
            if (CollectionUtils.isEmpty(bizDataMap.get(getKey(bizDataCode, employeeId)))) {
                // 未查询到此人员的业务数据
                record.put("success", Boolean.FALSE);
                record.put("errorcode", BizDataFailStatusEnum.FAILSTATUS_4210.getCode());
                record.put("message", BizDataFailStatusEnum.FAILSTATUS_4210.getDesc());
                continue;
            } else {
                // 业务数据状态必须为1或4
                String bizDataStatus = bizDataMap.get(getKey(bizDataCode, employeeId)).get(0).getString("bizdatastatus");
                // Only statuses "1" and "4" may change their depemp; any other status, or a null
                // one, fails with 4215.
                if (!"1".equals(bizDataStatus)
                        && !"4".equals(bizDataStatus)) {
                    record.put("success", Boolean.FALSE);
                    record.put("errorcode", BizDataFailStatusEnum.FAILSTATUS_4215.getCode());
                    record.put("message", BizDataFailStatusEnum.FAILSTATUS_4215.getDesc());
                    continue;
                }
            }

            // A depemp id with no stored row fails with 4213.
            if (SWCObjectUtils.isEmpty(depempMap.get(depempId))) {
                // 未查询到兼岗经历
                record.put("success", Boolean.FALSE);
                record.put("errorcode", BizDataFailStatusEnum.FAILSTATUS_4213.getCode());
                record.put("message", BizDataFailStatusEnum.FAILSTATUS_4213.getDesc());
                continue;
            } else {
                // The depemp must belong to the same employee as the record. For example, employee
                // 7 with a depemp whose employee.id is 9 fails with 4214.
                if (!employeeId.equals(depempMap.get(depempId).getLong("employee.id"))) {
                    // 人员与兼岗经历不一致
                    record.put("success", Boolean.FALSE);
                    record.put("errorcode", BizDataFailStatusEnum.FAILSTATUS_4214.getCode());
                    record.put("message", BizDataFailStatusEnum.FAILSTATUS_4214.getDesc());
                    continue;
                }
            }

            // 集合内不能出现重复bizdatacode
            if (existsCheckPassCodes.contains(bizDataCode)) {
                record.put("success", Boolean.FALSE);
                record.put("errorcode", BizDataFailStatusEnum.FAILSTATUS_4216.getCode());
                record.put("message", BizDataFailStatusEnum.FAILSTATUS_4216.getDesc());
                continue;
            } else {
                existsCheckPassCodes.add(bizDataCode);
            }
        }
    }

    /**
     * Each 500-record chunk runs in its own new transaction, so a failing chunk rolls back and
     * flags only its own records while earlier chunks stay committed.
     */
    private void handleBizDataDepemp(List<Map<String, Object>> data) {
        if (CollectionUtils.isEmpty(data)) {
            return;
        }

        List<List<Map<String, Object>>> partitionList = Lists.partition(data, 500);
        for (List<Map<String, Object>> subList : partitionList) {
            updateBizDataDepemp(subList);
        }
    }

    /**
     * Maps each code to its new depemp id and applies it to every stored business data row with
     * that code. The query has no employee filter here; validation has already tied code, employee
     * and depemp together.
     */
    private void updateBizDataDepemp(List<Map<String, Object>> data) {
        TXHandle txHandle = TX.requiresNew();
        try {
            List<String> bizDataCodes = new ArrayList<>(data.size());
            // Keyed by code; duplicates were already rejected with 4216, so no entry is
            // overwritten.
            Map<String, Long> dataMap = new HashMap<>(data.size());
            data.forEach(record -> {
                bizDataCodes.add(MapUtils.getString(record, "bizdatacode"));
                dataMap.put(MapUtils.getString(record, "bizdatacode"), MapUtils.getLong(record, "depempid"));
            });

            // 更新业务数据的兼职经历
            SWCDataServiceHelper bizDataHelper = HPDIDataServiceHelper.HPDI_BIZDATA_HELPER;
            QFilter filter = new QFilter("bizdatacode", "in", bizDataCodes);
            DynamicObject[] bizDataArr =
                    bizDataHelper.query("bizdatacode,depemp.id,bizdatarecord.id", new QFilter[] {filter});

            Set<Long> bizDataRecordIds = new HashSet<>(16);
            for (DynamicObject bizData : bizDataArr) {
                // Assigns the depemp by its id value; the row's depemp.id read in the query is
                // what gets replaced.
                bizData.set("depemp", dataMap.get(bizData.getString("bizdatacode")));

                // A zero bizdatarecord.id means the row has no linked record, so only non-zero ids
                // are queried below.
                if (0 != bizData.getLong("bizdatarecord.id")) {
                    bizDataRecordIds.add(bizData.getLong("bizdatarecord.id"));
                }
            }
            bizDataHelper.update(bizDataArr);

            // 更新业务数据记录
            if (!CollectionUtils.isEmpty(bizDataRecordIds)) {
                // The linked records are updated in the same transaction, so business data and
                // their records change together or not at all.
                SWCDataServiceHelper bizDataRecordHelper = HPDIDataServiceHelper.HPDI_BIZDATARECORD_HELPER;
                QFilter recordFilter = new QFilter("id", "in", bizDataRecordIds);
                DynamicObject[] bizDataRecordArr =
                        bizDataRecordHelper.query("bizdatacode, depemp.id", new QFilter[] {recordFilter});

                for (DynamicObject bizDataRecord : bizDataRecordArr) {
                    // Looks up the new depemp by the record's own code, which is the code used for
                    // the business data above.
                    bizDataRecord.set("depemp", dataMap.get(bizDataRecord.getString("bizdatacode")));
                }

                bizDataRecordHelper.update(bizDataRecordArr);
            }

            txHandle.commit();
        } catch (Exception ex) {
            LOGGER.error("... BizDataHelper.updateBizDataDepemp error ...", ex);
            // The exception is not rethrown. Every record in this chunk is flagged with
            // FAILSTATUS_0, and later chunks still run.
            txHandle.markRollback();

            for (Map<String, Object> param : data) {
                param.put("success", Boolean.FALSE);
                param.put("errorcode", BizDataFailStatusEnum.FAILSTATUS_0.getCode());
                param.put("message", BizDataFailStatusEnum.FAILSTATUS_0.getDesc());
            }

        } finally {
            txHandle.close();
        }
    }

    /**
     * 业务数据更新服务
     */
    public Map<String, Object> updateBizData(List<Map<String, Object>> params) {

        // Starts as failed and returns the caller's own list under data, so the per-record flags
        // written later are visible in the result.
        Map<String, Object> result = new HashMap<>();
        result.put("success", Boolean.FALSE);
        result.put("data", params);
        if (CollectionUtils.isEmpty(params)) {
            LOGGER.info("Processing data is empty!");
            result.put("message", BizDataFailStatusEnum.FAILSTATUS_0.getDesc());
            return result;
        }
        if (params.size() > UPDATE_BATCH_SIZE_MAX) {
            // 单次处理最多5000条
            LOGGER.info("Processing data max size is: {}", UPDATE_BATCH_SIZE_MAX);
            result.put("message", BizDataFailStatusEnum.FAILSTATUS_0.getDesc());
            return result;
        }

        try {
            // Overall success means only that no exception escaped. Each record's own outcome is
            // in its success and message keys, and a passing horizontal record is never given
            // success TRUE.
            execute(params);
            result.put("success", Boolean.TRUE);
        } catch (Exception exc) {
            LOGGER.error("... BizDataHelper.updateBizData execute exception ...", exc);

            result.put("success", Boolean.FALSE);
            result.put("message", BizDataFailStatusEnum.FAILSTATUS_0.getDesc());
        }
        return result;
    }

    private void execute(List<Map<String, Object>> params) {

        // Records missing required fields are dropped here, already flagged by checkMustInput.
        // Only the rest are chunked.
        List<Map<String, Object>> successList = getVerifyPassData(params);

        List<List<Map<String, Object>>> partionList = Lists.partition(successList, 500);
        for (List<Map<String, Object>> subList : partionList) {
            dealBizDataList(subList);
        }
    }

    /**
     * Loads in bulk all the data one chunk needs, applies every change in memory through
     * dealBizData, then writes all changes in one new transaction. Log rows and the status table
     * are gathered first so the transaction only saves.
     */
    private void dealBizDataList(List<Map<String, Object>> params) {

        List<String> bizDataCodes = new ArrayList<>(params.size());
        List<String> hBizDataCodes = new ArrayList<>(10);
        List<Long> salaryFileIds = new ArrayList<>(params.size());
        params.forEach(record -> {
            bizDataCodes.add(MapUtils.getString(record, "bizdatacode"));
            // Both the record's own code and the code it operates on are queried, so vMap can
            // serve either lookup. A missing operatebizdatacode adds a null entry.
            bizDataCodes.add(MapUtils.getString(record, "operatebizdatacode"));

            // Only horizontal records, modeltype "2", also need their horizontal rows, looked up
            // by both codes.
            if ("2".equals(MapUtils.getString(record, "modeltype"))) {
                hBizDataCodes.add(MapUtils.getString(record, "bizdatacode"));
                hBizDataCodes.add(MapUtils.getString(record, "operatebizdatacode"));
            }
            salaryFileIds.add(MapUtils.getLong(record, "salaryfile"));
        });

        // 查询业务数据列表
        QFilter filter = new QFilter("bizdatacode", "in", bizDataCodes);
        // Only rows in the pushed-to-salary status are loaded. A vertical record whose rows are in
        // any other status is reported as not existing, and horizontal changes reach only the
        // pushed rows.
        filter.and("bizdatastatus", "=", BizDataStatusEnum.PUSHED_SALARY.getCode());
        DynamicObject[] bizDataArr = HPDIDataServiceHelper.HPDI_BIZDATA_HELPER.query(
                "id, bizdatacode, bizdatastatus, expirydate, empposorgrel, empposorgrel.adminorg, bizitemgroup, bizdatadim, billtype, applyno, submission, salaryfile, payrollgrp, bizitem.cycle, modifytime, modifier",
                new QFilter[] {filter});
        // Grouped by code because one code can have several rows, told apart by billtype; the
        // expiry date change uses the first row with billtype "1".
        Map<String, List<DynamicObject>> vMap =
                Arrays.stream(bizDataArr).collect(Collectors.groupingBy(dy -> dy.getString("bizdatacode")));
        // 查询横向业务数据列表
        QFilter hFilter = new QFilter("bizdatacode", "in", hBizDataCodes);
        DynamicObject[] bizDataRecordArr = HPDIDataServiceHelper.HPDI_BIZDATARECORD_HELPER.query(
                "id, bizdatacode, bizdatastatus, expirydate, empposorgrel, empposorgrel.adminorg, bizitemgroup, bizdatadim, applyno, submission, salaryfile, payrollgrp, modifytime, modifier",
                new QFilter[] {hFilter});
        // Horizontal rows are not filtered by status. On duplicate codes the first row is kept.
        Map<String, DynamicObject> hMap = Arrays.stream(bizDataRecordArr)
                .collect(Collectors.toMap(dy -> dy.getString("bizdatacode"), dy -> dy, (k1, k2) -> k1));

        // 查询薪资档案列表
        QFilter sfFilter = new QFilter("id", "in", salaryFileIds);
        DynamicObject[] salaryFileArr =
                HPDIDataServiceHelper.HSAS_SALARYFILE_HELPER.query("id,number, payrollgroup", new QFilter[] {sfFilter});
        // Keyed by salary file id, first kept on duplicates; it supplies the new number and
        // payroll group when a salary file is transferred.
        Map<Long, DynamicObject> sfMap =
                Arrays.stream(salaryFileArr).collect(Collectors.toMap(dy -> dy.getLong("id"), dy -> dy, (k1, k2) -> k1));

        List<DynamicObject> operateLogs = new ArrayList<>(params.size());
        List<DynamicObject> operateHiss = new ArrayList<>(params.size());
        // Row is the business data code, column the apply number, value the new status. It is
        // filled only for rows whose submission is "1" and drives both the bill status update and
        // the notifications.
        Table<String, String, String> statusTable = HashBasedTable.create();
        for (Map<String, Object> param : params) {
            dealBizData(param, vMap, hMap, operateLogs, operateHiss, statusTable, sfMap);
        }

        LOGGER.info(MessageFormat.format("... operateLogs size: {0}......operateHiss size: {1} ...", operateLogs.size(),
                operateHiss.size()));
        TXHandle txHandle = TX.requiresNew();
        try {
            // The whole loaded arrays are written back, changed or not. Changes made in
            // dealBizData exist only on these objects until this point.
            HPDIDataServiceHelper.HPDI_BIZDATA_HELPER.update(bizDataArr);
            HPDIDataServiceHelper.HPDI_BIZDATARECORD_HELPER.update(bizDataRecordArr);
            HPDIDataServiceHelper.HPDI_BIZDATAOPERATELOG_HELPER
                    .save(operateLogs.toArray(new DynamicObject[operateLogs.size()]));
            HPDIDataServiceHelper.HPDI_BIZDATAOPERATEHIS_HELPER
                    .save(operateHiss.toArray(new DynamicObject[operateHiss.size()]));
            BizDataBillEntryHelper.updateTransSalaryStatus(statusTable);
            // The first record's modeltype chooses the message type for the whole chunk. The cycle
            // flag comes from the first loaded business data row and is false when none was
            // loaded.
            sendNotificationMessage(MapUtils.getString(params.get(0), "modeltype"), statusTable,
                    bizDataArr.length > 0 && bizDataArr[0].getBoolean("bizitem.cycle"));
            txHandle.commit();
        } catch (Exception ex) {
            LOGGER.error("... BizDataUpdateHelper.dealBizDataList error ...", ex);
            txHandle.markRollback();
            for (Map<String, Object> param : params) {
                param.put("success", Boolean.FALSE);
                param.put("message", BizDataFailStatusEnum.FAILSTATUS_0.getDesc());
            }
        } finally {
            txHandle.close();
        }
    }

    /**
     * An empty operatebizdatacode falls back to the record's own code, so {bizdatacode: "A"}
     * operates on "A". A transfer-salary-file record whose file was not found stops here. Because
     * of this check the two handlers below can read the salary file on a transfer without a null
     * check.
     */
    private void dealBizData(Map<String, Object> param, Map<String, List<DynamicObject>> vMap,
                             Map<String, DynamicObject> hMap, List<DynamicObject> operateLogs, List<DynamicObject> operateHiss,
                             Table<String, String, String> statusTable, Map<Long, DynamicObject> sfMap) {
        String modelType = MapUtils.getString(param, "modeltype");
        String bizDataCode = MapUtils.getString(param, "bizdatacode");
        String operateBizDataCode = MapUtils.getString(param, "operatebizdatacode");
        operateBizDataCode = SWCStringUtils.isEmpty(operateBizDataCode) ? bizDataCode : operateBizDataCode;
        String bizDataStatus = MapUtils.getString(param, "status");
        DynamicObject salaryFile = sfMap.get(MapUtils.getLong(param, "salaryfile"));
        if (null == salaryFile
                && BizDataOperateEnum.OPERATE_TRANS_SALARYFILE.getCode().equals(MapUtils.getString(param, "operate"))) {
            param.put("success", Boolean.FALSE);
            param.put("message", BizDataFailStatusEnum.FAILSTATUS_0.getDesc());
            LOGGER.error(MessageFormat.format("{0}: salaryfile is not exists!", bizDataCode));
            return;
        }
        // 横向数据特殊处理
        if ("2".equals(modelType)) {
            // modeltype "2" is handled as horizontal; every other value, including "1", goes the
            // vertical way.
            dealBizDataForHorizontal(param, vMap, hMap, operateLogs, statusTable, salaryFile, operateBizDataCode,
                    bizDataStatus);
        } else {
            dealBizDataForVertical(param, vMap, operateLogs, operateHiss, statusTable, salaryFile, bizDataCode,
                    operateBizDataCode, bizDataStatus);
        }
    }

    /**
     * Changes the horizontal row found by the operated code and copies the same change onto the
     * pushed vertical rows sharing that code. Only the horizontal row gets operate log entries,
     * and no history row is written.
     */
    private void dealBizDataForHorizontal(Map<String, Object> param, Map<String, List<DynamicObject>> vMap,
                                          Map<String, DynamicObject> hMap, List<DynamicObject> operateLogs, Table<String, String, String> statusTable,
                                          DynamicObject salaryFile, String operateBizDataCode, String bizDataStatus) {
        DynamicObject bizDataRecord = hMap.get(operateBizDataCode);
        if (SWCObjectUtils.isEmpty(bizDataRecord)) {
            param.put("success", Boolean.FALSE);
            param.put("message", BizDataFailStatusEnum.FAILSTATUS_0.getDesc());
            // 不存在此业务数据
            LOGGER.error(MessageFormat.format("{0} is not exists!", MapUtils.getString(param, "bizdatacode")));
            return;
        }
        // The log is built before the status is set, because initBizDataOperateLog reads the row's
        // current status as the before value.
        if (SWCStringUtils.isNotEmpty(bizDataStatus)
                && !bizDataRecord.getString("bizdatastatus").equals(bizDataStatus)) {
            operateLogs.add(initBizDataOperateLog(param, bizDataRecord,
                    BizDataUpdateFieldEnum.FIELD_BIZDATASTATUS.getCode(), salaryFile));
            bizDataRecord.set("bizdatastatus", bizDataStatus);
            List<DynamicObject> bizDatas = vMap.get(operateBizDataCode);
            if (!CollectionUtils.isEmpty(bizDatas)) {
                bizDatas.forEach(dy -> dy.set("bizdatastatus", bizDataStatus));
            }
            // The table gets the row's new status, since it was set just above.
            if ("1".equals(bizDataRecord.getString("submission"))) {
                statusTable.put(bizDataRecord.getString("bizdatacode"), bizDataRecord.getString("applyno"),
                        bizDataRecord.getString("bizdatastatus"));
            }
        }
        Long salaryFileId = bizDataRecord.getLong("salaryfile.id");
        Long syncSalaryFileId = MapUtils.getLong(param, "salaryfile");
        // A transfer is applied only when the stored salary file differs from the requested one;
        // transferring to the same file writes neither a log nor a change.
        if (BizDataOperateEnum.OPERATE_TRANS_SALARYFILE.getCode().equals(MapUtils.getString(param, "operate"))
                && !SWCObjectUtils.equals(salaryFileId, syncSalaryFileId)) {
            operateLogs.add(initBizDataOperateLog(param, bizDataRecord,
                    BizDataUpdateFieldEnum.FIELD_SALARYFILE.getCode(), salaryFile));
            // The payroll group follows the new salary file, so the row and its vertical rows stay
            // consistent with it.
            DynamicObject payrollGrp = salaryFile.getDynamicObject("payrollgroup");
            bizDataRecord.set("salaryfile", syncSalaryFileId);
            bizDataRecord.set("payrollgrp", payrollGrp);
            List<DynamicObject> bizDatas = vMap.get(operateBizDataCode);
            if (!CollectionUtils.isEmpty(bizDatas)) {
                bizDatas.forEach(bizData -> {
                    bizData.set("salaryfile", syncSalaryFileId);
                    bizData.set("payrollgrp", payrollGrp);
                });
            }
        }
    }

    /**
     * The record must match at least one pushed row under its own code; only then is it marked
     * successful. Status and salary file changes apply to the rows of the operated code, which is
     * the same code when none was given. The expiry date change applies to the own code's billtype
     * "1" row.
     */
    private void dealBizDataForVertical(Map<String, Object> param, Map<String, List<DynamicObject>> vMap,
                                        List<DynamicObject> operateLogs, List<DynamicObject> operateHiss, Table<String, String, String> statusTable,
                                        DynamicObject salaryFile, String bizDataCode, String operateBizDataCode, String bizDataStatus) {
        List<DynamicObject> bizDatas = vMap.get(bizDataCode);
        if (CollectionUtils.isEmpty(bizDatas)) {
            // 不存在此业务数据
            param.put("success", Boolean.FALSE);
            param.put("message", BizDataFailStatusEnum.FAILSTATUS_0.getDesc());
            LOGGER.error(MessageFormat.format("{0} is not exists!", MapUtils.getString(param, "bizdatacode")));
            return;
        }

        param.put("success", Boolean.TRUE);

        List<DynamicObject> stuBizDatas = vMap.get(operateBizDataCode);
        if (!CollectionUtils.isEmpty(stuBizDatas)) {
            for (DynamicObject bizData : stuBizDatas) {
                if (SWCStringUtils.isNotEmpty(bizDataStatus)
                        && !bizData.getString("bizdatastatus").equals(bizDataStatus)) {
                    // Every matched row gets the new status, but only billtype "1" rows get an
                    // operate log entry.
                    if ("1".equals(bizData.getString("billtype"))) {
                        operateLogs.add(initBizDataOperateLog(param, bizData,
                                BizDataUpdateFieldEnum.FIELD_BIZDATASTATUS.getCode(), salaryFile));
                    }
                    bizData.set("bizdatastatus", bizDataStatus);
                    if ("1".equals(bizData.getString("submission"))) {
                        statusTable.put(bizData.getString("bizdatacode"), bizData.getString("applyno"),
                                bizData.getString("bizdatastatus"));
                    }
                }
                // Same transfer rule as the horizontal path: applied only when the stored and
                // requested salary files differ.
                Long salaryFileId = bizData.getLong("salaryfile.id");
                Long syncSalaryFileId = MapUtils.getLong(param, "salaryfile");
                if (BizDataOperateEnum.OPERATE_TRANS_SALARYFILE.getCode().equals(MapUtils.getString(param, "operate"))
                        && !SWCObjectUtils.equals(salaryFileId, syncSalaryFileId)) {

                    if ("1".equals(bizData.getString("billtype"))) {
                        operateLogs.add(initBizDataOperateLog(param, bizData,
                                BizDataUpdateFieldEnum.FIELD_SALARYFILE.getCode(), salaryFile));
                    }
                    DynamicObject payrollGrp = salaryFile.getDynamicObject("payrollgroup");
                    bizData.set("salaryfile", syncSalaryFileId);
                    bizData.set("payrollgrp", payrollGrp);
                }
            }
        }

        // The first billtype "1" row among the own code's rows is the only one whose expiry date
        // may change.
        DynamicObject bizDataAdd = null;
        for (DynamicObject bizData : bizDatas) {
            if ("1".equals(bizData.getString("billtype"))) {
                bizDataAdd = bizData;
                break;
            }
        }
        // Keyed on containsKey, so a record that passes bsled even with a null value enters this
        // branch.
        if (null != bizDataAdd && !SWCObjectUtils.isEmpty(bizDataAdd) && param.containsKey("bsled")) {
            // billtype为1的业务数据支持修改失效日期
            Date oldExpireDate = bizDataAdd.getDate("expirydate");
            // A non-Date bsled throws ClassCastException. This runs before the transaction's try
            // block, so it ends the whole execute call and updateBizData reports failure.
            Date newExpireDate = (Date) param.get("bsled");
            // Log and history are both built before the date is set, so each records the old date
            // as its before value.
            if (!SWCDateTimeUtils.dayEqualsWithoutTime(oldExpireDate, newExpireDate)) {
                operateLogs.add(initBizDataOperateLog(param, bizDataAdd,
                        BizDataUpdateFieldEnum.FIELD_EXPIRYDATE.getCode(), salaryFile));
                operateHiss.add(initBizDataOperateHis(param, bizDataAdd));

                bizDataAdd.set("expirydate", newExpireDate);
            }
        }
    }

    /**
     * Keeps records that pass checkMustInput. Failing ones stay in the caller's list with success
     * FALSE and their message.
     */
    private List<Map<String, Object>> getVerifyPassData(List<Map<String, Object>> params) {

        List<Map<String, Object>> successList = new ArrayList<>(params.size());

        for (Map<String, Object> param : params) {
            if (checkMustInput(param)) {
                successList.add(param);
            }
        }
        return successList;
    }

    /**
     * Runs every check without returning early, so one message lists all problems. A record
     * missing both bizdatacode and operate gets the 4007 description and the FAILSTATUS_0
     * description joined by a full-width semicolon.
     */
    private boolean checkMustInput(Map<String, Object> param) {
        boolean success = true;

        List<String> messages = new ArrayList<>(10);
        if (SWCStringUtils.isEmpty(MapUtils.getString(param, "bizdatacode"))) {
            success = false;
            messages.add(BizDataFailStatusEnum.FAILSTATUS_4007.getDesc());
            LOGGER.error("parameter bizdatacode is null");
        }

        if (SWCObjectUtils.isEmpty(param.get("salaryfile"))) {
            success = false;
            messages.add(BizDataFailStatusEnum.FAILSTATUS_0.getDesc());
            LOGGER.error(MessageFormat.format("{0}: parameter salaryfile is null", MapUtils.getString(param, "bizdatacode")));
        }

        String modelType = MapUtils.getString(param, "modeltype");
        if (SWCStringUtils.isEmpty(modelType)) {
            success = false;
            messages.add(BizDataFailStatusEnum.FAILSTATUS_0.getDesc());
            LOGGER.error(MessageFormat.format("{0}: parameter modeltype is null", MapUtils.getString(param, "bizdatacode")));
        }

        // bizitem is required only for modeltype "1"; for "2" it may be absent.
        if ("1".equals(modelType) && SWCObjectUtils.isEmpty(param.get("bizitem"))) {
            success = false;
            messages.add(BizDataFailStatusEnum.FAILSTATUS_4004.getDesc());
            LOGGER.error(MessageFormat.format("{0}: parameter bizitem is null", MapUtils.getString(param, "bizdatacode")));
        }

        if (SWCStringUtils.isEmpty(MapUtils.getString(param, "operate"))) {
            success = false;
            messages.add(BizDataFailStatusEnum.FAILSTATUS_0.getDesc());
            LOGGER.error(MessageFormat.format("{0}: parameter operate is null", MapUtils.getString(param, "bizdatacode")));
        }

        if (!success) {
            param.put("success", Boolean.FALSE);
            param.put("message", messages.stream().collect(Collectors.joining("\uff1b")));
        }
        return success;
    }

    /**
     * Builds an unsaved log row for one field change. Before values are read from bizData, so the
     * call must come before the field is set. The status case takes descriptions of the row's
     * status and the record's status. The expiry case formats both dates and records both codes.
     * The salary file case takes the stored file number and the new file's number. Any other field
     * code leaves both values null.
     */
    private DynamicObject initBizDataOperateLog(Map<String, Object> param, DynamicObject bizData, String updateField,
                                                DynamicObject salaryFile) {
        String modelType = MapUtils.getString(param, "modeltype");

        DynamicObject operateLog =
                HPDIDataServiceHelper.HPDI_BIZDATAOPERATELOG_HELPER.generateEmptyDynamicObject();
        operateLog.set("dataid", bizData.getLong("id"));
        operateLog.set("modeltype", modelType);
        operateLog.set("empposorgrel", bizData.getDynamicObject("empposorgrel"));
        operateLog.set("salaryfile", MapUtils.getLong(param, "salaryfile"));
        operateLog.set("adminorg", bizData.getDynamicObject("empposorgrel.adminorg"));
        operateLog.set("bizitemgroup", bizData.getDynamicObject("bizitemgroup"));
        // bizitem is recorded only for modeltype "1", the only type where checkMustInput requires
        // it.
        if ("1".equals(modelType)) {
            operateLog.set("bizitem", MapUtils.getLong(param, "bizitem"));
        }
        operateLog.set("bizdatadim", bizData.getDynamicObject("bizdatadim"));
        operateLog.set("operatetype", MapUtils.getString(param, "operate"));
        operateLog.set("description", MapUtils.getString(param, "description"));
        operateLog.set("updatefield", updateField);

        String beforeUpdate = null;
        String afterUpdate = null;
        if (BizDataUpdateFieldEnum.FIELD_BIZDATASTATUS.getCode().equals(updateField)) {
            beforeUpdate = BizDataStatusEnum.getDesc(bizData.getString("bizdatastatus"));
            afterUpdate = BizDataStatusEnum.getDesc(MapUtils.getString(param, "status"));
            operateLog.set("bizdatacode", bizData.getString("bizdatacode"));
        } else if (BizDataUpdateFieldEnum.FIELD_EXPIRYDATE.getCode().equals(updateField)) {
            beforeUpdate = (null == bizData.getDate("expirydate")) ? null : SWCDateTimeUtils.formatDate(bizData.getDate("expirydate"));
            afterUpdate = (null == param.get("bsled")) ? null : SWCDateTimeUtils.formatDate((Date) param.get("bsled"));
            operateLog.set("bizdatacode", MapUtils.getString(param, "bizdatacode"));
            operateLog.set("operatebizdatacode", MapUtils.getString(param, "operatebizdatacode"));
        } else if (BizDataUpdateFieldEnum.FIELD_SALARYFILE.getCode().equals(updateField)) {
            beforeUpdate = bizData.getString("salaryfile.number");
            afterUpdate = salaryFile.getString("number");
            operateLog.set("bizdatacode", bizData.getString("bizdatacode"));
        }
        operateLog.set("beforeupdate", beforeUpdate);
        operateLog.set("afterupdate", afterUpdate);

        // 修改人
        Object modifier = param.getOrDefault("modifier", RequestContext.get().getCurrUserId());
        operateLog.set("modifier", modifier);

        return operateLog;
    }

    /**
     * Builds an unsaved expiry date history row. The before date is read from bizData, so it must
     * be built before the new date is set; operatetime is taken from the clock at build time.
     */
    private DynamicObject initBizDataOperateHis(Map<String, Object> param, DynamicObject bizData) {
        DynamicObject operateHis =
                HPDIDataServiceHelper.HPDI_BIZDATAOPERATEHIS_HELPER.generateEmptyDynamicObject();
        operateHis.set("empposorgrel", bizData.getDynamicObject("empposorgrel"));
        operateHis.set("bizitem", MapUtils.getLong(param, "bizitem"));
        operateHis.set("currentbizdatacode", MapUtils.getString(param, "bizdatacode"));
        operateHis.set("operatebizdatacode", MapUtils.getString(param, "operatebizdatacode"));

        operateHis.set("beforupdatedate", bizData.getDate("expirydate"));
        Date afterUpdateDate = (Date) param.get("bsled");
        operateHis.set("afterupdatedate", afterUpdateDate);
        operateHis.set("operatetype", MapUtils.getString(param, "operate"));
        operateHis.set("operater", param.getOrDefault("modifier", RequestContext.get().getCurrUserId()));
        operateHis.set("operatetime", new Date());
        operateHis.set("bizdata", bizData.getLong("id"));
        return operateHis;
    }

    /**
     * 驳回或废弃时发送消息通知
     *
     * @param modelType 业务模型：垂直、横向
     * @param statusTable 状态表：业务数据编码 - 申请单号 - 状态
     * @param isCycle 是否周期业务项目
     */
    private void sendNotificationMessage(String modelType, Table<String, String, String> statusTable, boolean isCycle) {

        // Nothing to notify when no submitted row changed status.
        if (statusTable.isEmpty()) {
            return;
        }

        String type;
        // The message type follows the first record's modeltype; vertical data is further split by
        // whether the item is cyclic.
        if ("2".equals(modelType)) {
            type = "horizontal";
        } else {
            type = isCycle ? "circlepage" : "notcirclepage";
        }

        // Rejected and discarded data are notified each in turn, each to the bills holding that
        // status.
        for (String status : new String[] {BizDataStatusEnum.SALARY_REJECT.getCode(),
                BizDataStatusEnum.HSAS_DISABLED.getCode()}) {
            // Collects the apply numbers whose new status equals this status. With cells (A, NO1,
            // reject), (B, NO2, disabled) and (C, NO1, reject), the reject pass gets {NO1}.
            Set<String> billNoSet = statusTable.cellSet().stream().filter(cell -> status.equals(cell.getValue()))
                    .map(Table.Cell::getColumnKey).collect(Collectors.toSet());
            QFilter filter = new QFilter("billno", "in", billNoSet);
            DynamicObject[] bizDataBillArr = HPDIDataServiceHelper.HPDI_BIZDATABILL_HELPER
                    .query("bizitemgroup, creator", new QFilter[] {filter});
            // No bill for this status means no message for it; the other status is still handled.
            if (SWCArrayUtils.isEmpty(bizDataBillArr)) {
                continue;
            }
            // Groups by bill creator so each creator gets one message naming all of their item
            // groups.
            Map<Long, Set<String>> infoMap = new HashMap<>(16);
            for (DynamicObject dy : bizDataBillArr) {
                Set<String> bizItemGroupNames = infoMap.get(dy.getLong("creator.id"));
                if (null == bizItemGroupNames) {
                    bizItemGroupNames = new HashSet<>(16);
                    infoMap.put(dy.getLong("creator.id"), bizItemGroupNames);
                }
                bizItemGroupNames.add(dy.getString("bizitemgroup.name"));
            }

            // The item group id of the first bill found is the one passed for the whole message
            // set.
            Long bizItemGroupId = bizDataBillArr[0].getLong("bizitemgroup.id");
            BizDataMessageHelper.sendMessageOfRejectOrDiscard(status, type, infoMap, bizItemGroupId);
        }

    }

}
