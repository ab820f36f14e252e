/*
 * Copies rows of the t_hpdi_bizdataoperatehis table into hsas_bizdatabsledrecord records, once,
 * and then switches its own schedule off. execute checks the hsas_upgraderecord row numbered
 * UPGRADE_NUMBER and stops early if it is marked successful. Otherwise it runs syncOperateHis
 * twice, first for operate types '1' and '3' and then for the rollback type '2', and only then
 * saves the success flag. syncOperateHis streams rows from the database into batches of
 * BATCH_SIZE. validateAndSave adds a salary file id to each batch, skips rows whose code, item and
 * type key already exists, and saves new records in its own transaction. It then rewrites the
 * operate type of each history row in the batch, and the instance field queryCount counts the
 * saved batches.
 */
package kd.swc.hpdi.business.task;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.ScheduleManager;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;
import kd.swc.hpdi.business.helper.HPDIDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.enums.BizDataOperateEnum;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;

/**
 * @Description 业务数据操作历史表升级任务，将操作历史同步生成到回算单业务数据更新记录中
 */
public class BizDataOperateHisSyncTask extends AbstractTask {
    private static final Log logger = LogFactory.getLog(BizDataOperateHisSyncTask.class);

    /**
     * Number of the upgrade record that marks this run; a stored record with issuccess true makes
     * execute skip all work.
     */
    private static final String UPGRADE_NUMBER = "task_operatehis_sync_hsas";

    private static final String ALGO_KEY = "BizDataOperateHisSyncTask.queryBizDataOperateHis";

    /**
     * Reads only the non-rollback history rows, whose raw types '1' and '3' are translated through
     * operateTypeMap when stored.
     */
    private static final String SQL = new StringBuilder()
            .append("select fid ")
            .append(",fbizitemid ")
            .append(",fcurrentbizdatacode ")
            .append(",foperatebizdatacode ")
            .append(",fbeforupdatedate ")
            .append(",fafterupdatedate ")
            .append(",foperatetype ")
            .append(",foperater ")
            .append(",foperatetime ")
            .append("from t_hpdi_bizdataoperatehis where foperatetype in ('1','3')" )
            .toString();

    /**
     * Reads only the rollback history rows; the rollback pass classifies each of them further as
     * add or update.
     */
    private static final String ROLLBACK_SQL = new StringBuilder()
            .append("select fid ")
            .append(",fbizitemid ")
            .append(",fcurrentbizdatacode ")
            .append(",foperatebizdatacode ")
            .append(",fbeforupdatedate ")
            .append(",fafterupdatedate ")
            .append(",foperatetype ")
            .append(",foperater ")
            .append(",foperatetime ")
            .append("from t_hpdi_bizdataoperatehis where foperatetype = '2'" )
            .toString();

    /** 批量处理条数 */
    private static final int BATCH_SIZE = 5000;

    /**
     * Counts the batches that validateAndSave got past its empty check; syncOperateHis resets it
     * at 1000 and at the end of each pass.
     */
    private int queryCount = 0;

    /**
     * Maps a raw history operate type to the code written to records and back to the history row,
     * for example "3" to "20"; a type not in the map yields null.
     */
    private static Map<String, String> operateTypeMap = new HashMap<>(16);

    static {
        operateTypeMap.put("1", "5");
        operateTypeMap.put("2", "10");
        operateTypeMap.put("3", "20");
    }

    private SWCDataServiceHelper upgradeHelper = new SWCDataServiceHelper("hsas_upgraderecord");

    private SWCDataServiceHelper bsledHelper = new SWCDataServiceHelper("hsas_bizdatabsledrecord");

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        long startTime = System.currentTimeMillis();
        logger.info("... BizDataOperateHisSyncTask start execution!");

        // 已执行过任务取消
        DynamicObject upgradeRecord = getUpdateRecord();
        // A record that exists with issuccess false does not stop the run; saveUpgradeRecord later
        // reuses that same object.
        if (!SWCObjectUtils.isEmpty(upgradeRecord) && upgradeRecord.getBoolean("issuccess")){
            logger.info("BizData had been upgrade! Upgrade number: {}", UPGRADE_NUMBER);
            disableTask();
            return;
        }

        // The normal pass runs first, so rows it saves are already present when the rollback pass
        // queries existing records by key.
        syncOperateHis(false);

        syncOperateHis(true);

        // Reached only when both passes finish, since every failure inside them is rethrown as
        // KDBizException.
        saveUpgradeRecord(upgradeRecord, Boolean.TRUE);

        disableTask();

        logger.info("...BizDataOperateHisSyncTask execute finish. Total spen time: {}",
                (System.currentTimeMillis() - startTime));
    }

    private void syncOperateHis(boolean isRollback) {
        String querySql = isRollback ? ROLLBACK_SQL : SQL;

        List<Map<String, Object>> waitDealList = new ArrayList<>(BATCH_SIZE);
        List<Long> operateHisIds = new ArrayList<>(BATCH_SIZE);
        DataSet dataSet = getDbConnection(querySql);
        try {
            while (dataSet.hasNext()) {
                // When the batch is full, the else branch flushes it without calling next, so the
                // pending row is read on the next loop iteration.
                if (waitDealList.size() < BATCH_SIZE) {
                    Row row = dataSet.next();
                    Map<String, Object> rowMap = new HashMap<>(16);
                    rowMap.put("fbizitemid", row.getLong("fbizitemid"));
                    rowMap.put("fcurrentbizdatacode", row.getString("fcurrentbizdatacode"));
                    rowMap.put("foperatebizdatacode", row.getString("foperatebizdatacode"));
                    rowMap.put("fbeforupdatedate", row.getDate("fbeforupdatedate"));
                    rowMap.put("fafterupdatedate", row.getDate("fafterupdatedate"));
                    rowMap.put("foperatetype", row.getString("foperatetype"));
                    rowMap.put("foperater", row.getLong("foperater"));
                    rowMap.put("foperatetime", row.getDate("foperatetime"));
                    waitDealList.add(rowMap);
                    operateHisIds.add(row.getLong("fid"));
                } else {
                    validateAndSave(waitDealList, operateHisIds, isRollback);
                    // After 1000 flushed batches (1000 × 5000 = 5,000,000 rows) the data set is
                    // closed and the same query is issued again.
                    if (queryCount >= 1000) {
                        queryCount = 0;
                        dataSet.close();
                        dataSet = getDbConnection(querySql);
                    }
                }
            }

            // Flushes the last partial batch; an empty list returns at once inside
            // validateAndSave.
            validateAndSave(waitDealList, operateHisIds, isRollback);
            queryCount = 0;
        } catch (Exception exp) {
            logger.error("syncOperateHis execute error: ", exp);
            // Any failure, including those rethrown by validateAndSave, ends the pass, and the
            // finally block still closes the current data set.
            throw new KDBizException(exp, new ErrorCode("", exp.getMessage()));
        } finally {
            dataSet.close();
        }
    }

    private void validateAndSave(List<Map<String, Object>> waitDealList, List<Long> operateHisIds, boolean isRollback) {
        if (CollectionUtils.isEmpty(waitDealList)) {
            return;
        }

        // 获取业务数据，用于赋值薪酬档案
        DynamicObject[] currentBizDataArr = getBizDataOfAddType(waitDealList);
        // Maps each business data code to its salary file id; a duplicate code keeps the first
        // value, and a code with no match later gives a null fsalaryfileid.
        Map<String, Long> sfMap = Arrays.stream(currentBizDataArr)
                .collect(Collectors.toMap(dy -> dy.getString("bizdatacode"),
                        dy -> dy.getLong("salaryfile.id"), (k1, k2) -> k1));

        // 查询是否存在重复记录
        DynamicObject[] bsledRecordArr = getBizDataBsledRecord(waitDealList);
        // The group key joins code, item id and optype with no separator, built the same way as
        // the key below so that the lookups match.
        Map<String, List<DynamicObject>> recordMap = Arrays.stream(bsledRecordArr).collect(Collectors
                .groupingBy(dy -> dy.getString("bizdatacode") + dy.getString("bizitem.id") + dy.getString("optype")));

        List<DynamicObject> waitSaveBsledRecordList = new ArrayList<>(waitDealList.size());
        // 回算单删除新增数据时，需要回写所有相同业务数据的历史记录作废
        List<DynamicObject> waitUpdateBsledRecordList = new ArrayList<>(waitDealList.size());
        for (Map<String, Object> row : waitDealList) {
            // 赋值薪酬档案ID
            row.put("fsalaryfileid", sfMap.get(row.get("fcurrentbizdatacode")));

            // A row counts as an add when its current and operated codes differ: current "A" with
            // operated "B" is an add, and "A" with "A" is an update.
            boolean isAddType = !SWCStringUtils.equals(MapUtils.getString(row, "fcurrentbizdatacode"),
                    MapUtils.getString(row, "foperatebizdatacode"));
            // 回算单如果更新操作，操作类型直接置为删除更新
            String operateType = isRollback && !isAddType ? BizDataOperateEnum.OPERATE_ROLLBACK_UPDATE.getCode() :
                    operateTypeMap.get(MapUtils.getString(row, "foperatetype"));
            String key = MapUtils.getString(row, "fcurrentbizdatacode") + MapUtils.getLong(row, "fbizitemid") + operateType;

            // 如果存在业务数据编码、业务项目和操作类型都相同的记录，则认为是重复数据，不处理
            if (recordMap.containsKey(key)) {
                continue;
            }

            // Existing add records with the same code and item are marked abandoned and collected
            // so the update step rewrites them.
            if (isRollback && isAddType) {
                List<DynamicObject> addTypeDys = recordMap.get(MapUtils.getString(row, "fcurrentbizdatacode") +
                        MapUtils.getLong(row, "fbizitemid") + BizDataOperateEnum.OPERATE_ADD.getCode());
                if (CollectionUtils.isNotEmpty(addTypeDys)) {
                    // 将已生成的新增数据全部作废
                    addTypeDys.forEach(dy -> dy.set("isabandon", "1"));
                    waitUpdateBsledRecordList.addAll(addTypeDys);
                }
            }

            // 生成历史数据
            DynamicObject bsledRecord = assembleBsledRecord(row, isRollback, isAddType);
            waitSaveBsledRecordList.add(bsledRecord);
        }

        // 更新历史操作记录的操作类型，标记为已处理
        QFilter hisFilter = new QFilter("id", QCP.in, operateHisIds);
        DynamicObject[] operateHisArr = HPDIDataServiceHelper.HPDI_BIZDATAOPERATEHIS_HELPER
                .query("id, operatetype, currentbizdatacode, operatebizdatacode", new QFilter[]{hisFilter});
        for (DynamicObject his : operateHisArr) {
            // This test differs from isAddType: an empty operated code also counts as an update
            // here.
            if (isRollback) {
                // 操作业务数据编码为空或等于当前编码则为修改类型，其余为新增类型
                boolean isUpdateType = SWCStringUtils.isEmpty(his.getString("operatebizdatacode")) ||
                        SWCStringUtils.equals(his.getString("currentbizdatacode"), his.getString("operatebizdatacode"));
                String operateType = isUpdateType ? BizDataOperateEnum.OPERATE_ROLLBACK_UPDATE.getCode() :
                        BizDataOperateEnum.OPERATE_ROLLBACK_ADD.getCode();
                his.set("operatetype", operateType);
            } else {
                // Non-rollback history rows take the mapped code, so raw "1" becomes "5" and raw
                // "3" becomes "20".
                his.set("operatetype", operateTypeMap.get(his.getString("operatetype")));
            }
        }

        // A separate transaction per batch: a failure is logged, rolled back and rethrown, so the
        // run stops without recording success.
        TXHandle txHandle = TX.requiresNew();
        try {
            // 保存历史数据，更新已处理
            if (CollectionUtils.isNotEmpty(waitSaveBsledRecordList)) {
                bsledHelper.save(waitSaveBsledRecordList.toArray(new DynamicObject[0]));
            }

            if (isRollback && CollectionUtils.isNotEmpty(waitUpdateBsledRecordList)) {
                bsledHelper.update(waitUpdateBsledRecordList.toArray(new DynamicObject[0]));
            }

            // The history rows are updated only after the new records commit; if that update
            // throws, the error is logged and rethrown.
            txHandle.commit();
            // 事务外处理是否已同步历史数据
            HPDIDataServiceHelper.HPDI_BIZDATAOPERATEHIS_HELPER.update(operateHisArr);
        } catch (Exception exp) {
            logger.error("validateAndSave() execute error: ", exp);
            txHandle.markRollback();
            throw new KDBizException(exp, new ErrorCode("", exp.getMessage()));
        } finally {
            txHandle.close();
        }

        // The lists belong to syncOperateHis, and clearing them lets the caller fill them again
        // for the next batch.
        waitDealList.clear();
        operateHisIds.clear();

        queryCount++;
    }

    /**
     * Creates a record numbered UPGRADE_NUMBER when none was found; otherwise it updates the
     * loaded one with the new flag and time.
     */
    private void saveUpgradeRecord(DynamicObject upgradeRecord, Boolean isSuccess) {
        if (SWCObjectUtils.isEmpty(upgradeRecord)) {
            upgradeRecord = upgradeHelper.generateEmptyDynamicObject();
            upgradeRecord.set("number", UPGRADE_NUMBER);
        }
        upgradeRecord.set("issuccess", isSuccess);
        upgradeRecord.set("upgradetime", new Date());
        upgradeHelper.saveOne(upgradeRecord);
    }

    /**
     * optype starts from the raw foperatetype. A rolled-back add is saved already abandoned, and a
     * rolled-back update is stored with the OPERATE_ROLLBACK_UPDATE code.
     */
    private DynamicObject assembleBsledRecord(Map<String, Object> row, boolean isRollback, boolean isAddType) {
        DynamicObject record = bsledHelper.generateEmptyDynamicObject();
        record.set("salaryfile", row.get("fsalaryfileid"));
        record.set("bizitem", row.get("fbizitemid"));
        record.set("bizdatacode", row.get("fcurrentbizdatacode"));
        record.set("opbizdatacode", row.get("foperatebizdatacode"));
        record.set("beforebsled", row.get("fbeforupdatedate"));
        record.set("afterbsled", row.get("fafterupdatedate"));
        // The lookup uses the raw foperatetype from the row; the rollback branches below may
        // override the result.
        record.set("optype", operateTypeMap.get(row.get("foperatetype")));
        record.set("modifier", row.get("foperater"));
        record.set("modifytime", row.get("foperatetime"));

        if (isRollback && isAddType) {
            record.set("isabandon", "1");
        } else if (isRollback && !isAddType) {
            record.set("optype", BizDataOperateEnum.OPERATE_ROLLBACK_UPDATE.getCode());
        }

        return record;
    }

    private DynamicObject getUpdateRecord() {
        QFilter filter = new QFilter("number", QCP.equals, UPGRADE_NUMBER);
        DynamicObject upgradeRecord = upgradeHelper.queryOne("id, number, issuccess, upgradetime",
                new QFilter[]{filter});
        return upgradeRecord;
    }

    /**
     * Only business data with billtype "1" is read, and only its code and salary file id.
     */
    private DynamicObject[] getBizDataOfAddType(List<Map<String, Object>> waitDealList) {
        Set<String> bizDataCodes = waitDealList.stream()
                .map(row -> MapUtils.getString(row, "fcurrentbizdatacode")).collect(Collectors.toSet());
        QFilter filter = new QFilter("bizdatacode", QCP.in, bizDataCodes);
        filter.and("billtype", QCP.equals, "1");
        DynamicObject[] bizDataArr = HPDIDataServiceHelper.HPDI_BIZDATA_HELPER
                .query("bizdatacode, salaryfile.id", new QFilter[]{filter});
        return bizDataArr;
    }

    /**
     * Code and item are filtered as separate sets, so pairs outside the batch can come back; they
     * are harmless because matching is done by the combined key.
     */
    private DynamicObject[] getBizDataBsledRecord(List<Map<String, Object>> waitDealList) {
        Set<String> bizDataCodes = new HashSet<>(waitDealList.size());
        Set<Long> bizItemIds = new HashSet<>(waitDealList.size());
        for (Map<String, Object> row : waitDealList) {
            bizDataCodes.add((String)row.get("fcurrentbizdatacode"));
            bizItemIds.add((Long)row.get("fbizitemid"));
        }
        List<String> operateTypes = new ArrayList<>(3);
        operateTypes.add(BizDataOperateEnum.OPERATE_ADD.getCode());
        operateTypes.add(BizDataOperateEnum.OPERATE_ROLLBACK_ADD.getCode());
        operateTypes.add(BizDataOperateEnum.OPERATE_ROLLBACK_UPDATE.getCode());
        operateTypes.add(BizDataOperateEnum.OPERATE_UPDATE.getCode());
        QFilter bsledFilter = new QFilter("bizdatacode", QCP.in, bizDataCodes);
        bsledFilter.and("bizitem", QCP.in, bizItemIds);
        bsledFilter.and("optype", QCP.in, operateTypes);
        DynamicObject[] bsledRecordArr = bsledHelper.query(
                "bizdatacode, bizitem.id, optype, isabandon", new QFilter[]{bsledFilter});
        return bsledRecordArr;
    }

    /**
     * Each call opens a new data set on the hpdi route, and the caller must close it.
     */
    private DataSet getDbConnection(String sql) {
        return DB.queryDataSet(ALGO_KEY, DBRoute.of("hpdi"), sql);
    }

    /**
     * Uses the inherited taskId to find this task, then disables its job and its schedule so the
     * upgrade does not run again.
     */
    private void disableTask() {
        ScheduleManager service = (ScheduleManager) ServiceFactory.getService(ScheduleManager.class);
        TaskInfo taskInfo = ScheduleServiceHelper.queryTask(taskId);
        service.disableJob(taskInfo.getJobId());
        service.disableSchedule(taskInfo.getScheduleId());
    }
}
