/*
 * Copies the status of each submitted business data row onto its bill entries as a one-off
 * upgrade, then disables its own scheduled task. Rows are read from t_hpdi_bizdata in ascending
 * fid order, starting after the last id stored in an upgrade record. They are buffered in batches
 * of 5000 and handed to BizDataBillEntryHelper, keyed by data code and apply number. The instance
 * counter queryCount links the batch method to the read loop: after 1000 batches, progress is
 * saved and the query is restarted. A final save marks the upgrade successful, so later runs exit
 * at once.
 */
package kd.swc.hpdi.business.task;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.schedule.executor.AbstractTask;
import kd.swc.hpdi.business.helper.BizDataBillEntryHelper;
import kd.swc.hpdi.business.util.HPDITaskUtils;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

import org.apache.commons.collections4.MapUtils;

/**
 * @Description : 将业务数据上的状态数据初始化更新至单据分录
 */
public class BizDataTransSalaryStatusTask extends AbstractTask{
    
    private static final Log logger = LogFactory.getLog(BizDataTransSalaryStatusTask.class);
    
    /** 升级编码 */
    private static final String UPGRADE_NUMBER = "task_bizdatatranssalarystatusupgrade";

    /** 按ID分段查询已报送的业务数据 */
    private static final String SQL = "select fid ,fbizdatacode ,fbizdatastatus ,fapplyno"
    + " from t_hpdi_bizdata where fid > ? and fsubmission = '1' order by fid asc";

    /** 查询业务数据分析自定义 Key */
    private static final String ALGO_KEY = "BizDataTransSalaryStatusTask.queryBizDataSQl";
    
    /** 查询的业务数据批量数量大小 */
    private static final int BATCH_SIZE = 5000;
    
    /** 已处理的批次数 */
    private int queryCount = 0;
    
    /** 升级记录表服务类实例 */
    private SWCDataServiceHelper upgradeHelper = new SWCDataServiceHelper("hsas_upgraderecord");

    /**
     * If the upgrade throws, disableTask is not reached, so the task stays enabled and a later run
     * resumes after the last saved lastdataid, or from 0 if none was saved.
     */
    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        logger.info("... BizDataSyncTask start execution!");
        // 数据升级
        upgradeBizDataBillEntStatus();
        // 关闭任务
        HPDITaskUtils.disableTask(taskId);
    }
    
    
    /**
     * 将业务数据上的状态数据初始化更新至单据分录
     */
    private void upgradeBizDataBillEntStatus() {
        // 获取本次升级的升级记录
        QFilter filter = new QFilter("number", "=", UPGRADE_NUMBER);
        // A null result means no progress was ever saved, so reading below starts after fid 0.
        DynamicObject upgradeRecord = upgradeHelper.queryOne("id, number, issuccess, lastdataid, upgradetime", new QFilter[] { filter });

        // 本升级任务，判断是否已经升级成功，若有则直接退出本升级任务
        if (!SWCObjectUtils.isEmpty(upgradeRecord) && upgradeRecord.getBoolean("issuccess")) {
            logger.info("BizData had been upgrade! Upgrade number: {}", UPGRADE_NUMBER);
            return;
        }
        
        // 获取上一次升级的最后一条记录ID，本次升级从下一条开始
        Long lastDataId = SWCObjectUtils.isEmpty(upgradeRecord) ? 0L : upgradeRecord.getLong("lastdataid");
        
        List<Map<String, Object>> waitDealList = new ArrayList<>(BATCH_SIZE);
        
        // 批量查询业务数据
        DataSet dataSet = getDbConnecton(SQL, lastDataId);
        try {
            while (dataSet.hasNext()) {
                // A full buffer does not consume a row: that pass only flushes, and the row is
                // read on the next pass once the list is empty. E.g. with 12,000 rows, pass 5001
                // flushes rows 1-5000, pass 10002 flushes rows 5001-10000, and the last 2000 rows
                // are flushed after the loop.
                if (waitDealList.size() < BATCH_SIZE) {
                    Row row = dataSet.next();
                    Map<String, Object> rowMap = new HashMap<>(16);
                    rowMap.put("fid", row.getLong("fid"));
                    rowMap.put("fbizdatacode", row.getString("fbizdatacode"));
                    rowMap.put("fbizdatastatus", row.getString("fbizdatastatus"));
                    rowMap.put("fapplyno", row.getString("fapplyno"));
                    waitDealList.add(rowMap);
                } else {
                    // Taken before the flush because batchUpdateBizDataBillEnt clears the list;
                    // rows arrive in fid order, so the last entry holds the batch's highest id.
                    lastDataId = MapUtils.getLong(waitDealList.get(waitDealList.size() - 1), "fid");
                    
                    batchUpdateBizDataBillEnt(waitDealList);
                    
                    // 每处理1000批保存一次进度并重新查询
                    if (queryCount >= 1000) {
                        // Progress is written only every 1000 batches, i.e. every 5,000,000 rows,
                        // with issuccess false so that a later run resumes after lastDataId.
                        saveUpgradeRecord(upgradeRecord, Boolean.FALSE, lastDataId);
                        // Re-read because saveUpgradeRecord builds a new object locally when no
                        // record existed and does not return it; without this, the next save would
                        // insert another record instead of updating the saved one.
                        upgradeRecord = upgradeHelper.queryOne("id, number, issuccess, lastdataid, upgradetime", new QFilter[] { filter });
                        queryCount = 0;
                        // The open DataSet is replaced by a new query for fid > lastDataId, so no
                        // row already flushed is read again.
                        dataSet.close();
                        dataSet = getDbConnecton(SQL, lastDataId);
                    }
                }
            }
            // 处理最后一批业务数据
            if (!CollectionUtils.isEmpty(waitDealList)) {
                lastDataId = MapUtils.getLong(waitDealList.get(waitDealList.size() - 1), "fid");
            }
            // Also called for an empty list, which returns early without changing queryCount; with
            // no rows at all, lastDataId keeps its starting value and the record is still saved as
            // successful.
            batchUpdateBizDataBillEnt(waitDealList);
            
            queryCount = 0;
            saveUpgradeRecord(upgradeRecord, Boolean.TRUE, lastDataId);
        } catch (Exception exp) {
            logger.error("upgradeBizDataBillEntStatus execute error: ", exp);
            // Any failure, including one from the helper or from a progress save, is logged and
            // rethrown with an empty error code and the cause's message.
            throw new KDBizException(exp, new ErrorCode("", exp.getMessage()));
        } finally {
            // Closes whichever DataSet is current, including one reopened inside the loop.
            dataSet.close();
        }
    }
    
    /**
     * 批量更新业务数据的状态到单据分录
     * @param waitDealList
     */
    private void batchUpdateBizDataBillEnt(List<Map<String, Object>> waitDealList) {
        if (CollectionUtils.isEmpty(waitDealList)) {
            return;
        }
        // Maps data code (row key) and apply number (column key) to status; a repeated pair keeps
        // the later row's status, which is the higher fid because rows arrive in fid order.
        Table<String, String, String> statusTable = HashBasedTable.create();
        for (Map<String, Object> row : waitDealList) {
            String bizDataCode = MapUtils.getString(row, "fbizdatacode");
            String billNo = MapUtils.getString(row, "fapplyno");
            // Rows missing either key are skipped, but they are still cleared and the batch still
            // counts.
            if (SWCStringUtils.isEmpty(bizDataCode) || SWCStringUtils.isEmpty(billNo)) {
                continue;
            }
            statusTable.put(bizDataCode, billNo, MapUtils.getString(row, "fbizdatastatus"));
        }
        BizDataBillEntryHelper.updateTransSalaryStatus(statusTable);
        // Clearing lets the caller refill the same list; queryCount increases even when every row
        // was skipped.
        waitDealList.clear();
        queryCount++;
    }
    
    /**
     * 保存升级记录
     * @param upgradeRecord
     * @param isSuccess
     * @param lastDataId
     */
    private void saveUpgradeRecord(DynamicObject upgradeRecord, Boolean isSuccess, Long lastDataId) {
        logger.info("... saveUpgradeRecord.lastDataId is: {}", lastDataId);
        // When no record exists, a new one is built with the upgrade number, and saveOne stores
        // it.
        if (SWCObjectUtils.isEmpty(upgradeRecord)) {
            // 补充记录
            upgradeRecord = upgradeHelper.generateEmptyDynamicObject();
            upgradeRecord.set("number", UPGRADE_NUMBER);
        }
        
        upgradeRecord.set("issuccess", isSuccess);
        upgradeRecord.set("lastdataid", lastDataId);
        upgradeRecord.set("upgradetime", new Date());
        upgradeHelper.saveOne(upgradeRecord);
    }
    
    /**
     * 批量查询数据
     * @param sql
     * @param lastDataId
     * @return
     */
    private DataSet getDbConnecton(String sql, Long lastDataId) {
        // lastDataId fills the single placeholder fid > ?, so 0 reads every submitted row.
        DataSet dataSet = DB.queryDataSet(ALGO_KEY, DBRoute.of("hpdi"), sql, new Object[] { lastDataId });
        return dataSet;
    }
}
