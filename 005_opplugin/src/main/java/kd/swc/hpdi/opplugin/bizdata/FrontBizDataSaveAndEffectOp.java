/*
 * Submits hpdi_bizdatabill bills and makes them effective in one operation. Inside the
 * transaction, it sets billstatus "C" and the audit date on both the in-memory bills and freshly
 * queried copies, and writes the copies back. At transaction end, it runs the submission step for
 * each bill and keeps the returned records in objsMap, keyed by the bill. After the transaction,
 * it passes those records to a thread pool, unless the bill's item group has salary-transfer mode
 * "1". The pool transfers them in batches, each batch in its own new transaction. If the option
 * variable isSubmitAndEffectSuccess is "false", no bill is processed.
 */
package kd.swc.hpdi.opplugin.bizdata;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.swc.hpdi.business.bizdata.enums.OperateStep;
import kd.swc.hpdi.business.helper.BizDataHelper;
import kd.swc.hpdi.business.helper.HPDIDataServiceHelper;
import kd.swc.hpdi.business.service.AddTransSalaryService;
import kd.swc.hpdi.business.service.UpdateTransSalaryService;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.threadpool.SWCThreadPoolFactory;
import kd.swc.hsbp.common.util.SWCArrayUtils;

/**
 * hpdi_bizdatabill 提交
 */
public class FrontBizDataSaveAndEffectOp extends AbstractOperationServicePlugIn {

    private static final Log logger = LogFactory.getLog(FrontBizDataSaveAndEffectOp.class);

    /**
     * Filled in endOperationTransaction and read in afterExecuteOperationTransaction, so both
     * phases must run on this same plugin instance; the keys are the bill objects themselves.
     */
    private Map<DynamicObject, List<DynamicObject>> objsMap = new HashMap<>(16);

    @Override
    public void onAddValidators(AddValidatorsEventArgs eventArgs) {
    }

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs eventArgs) {
        // 获取 value与 文本属性
        List<String> fieldKeys = eventArgs.getFieldKeys();
        // Loads the fields listed by BizDataHelper so the later phases can read them from the data
        // entities.
        BizDataHelper.addFieldKeys(fieldKeys);
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs args) {
        // Defaults to "true" when the variable is absent; only the exact string "false" skips
        // processing.
        String isSubmitAndEffectSuccess = this.getOption().getVariableValue("isSubmitAndEffectSuccess", "true");
        // isSubmitAndEffectSuccess为false时不处理任何单据
        if ("false".equals(isSubmitAndEffectSuccess)) {
            List<DynamicObject> successObjs = new ArrayList<>();
            // 重新给表单赋值
            args.setDataEntities(successObjs.toArray(new DynamicObject[successObjs.size()]));
            return;
        }
        DynamicObject[] dataEntities = args.getDataEntities();
        if (null == dataEntities) {
            return;
        }
        List<Long> pkIdList = new ArrayList<>(dataEntities.length);
        // 生效时间
        Date currentDate = new Date();
        // Status and audit date are also set on the in-memory bills, so the later phases see
        // status "C".
        for (DynamicObject dataEntity : dataEntities) {
            pkIdList.add(dataEntity.getLong( "id"));
            dataEntity.set("billstatus", "C");
            dataEntity.set("auditdate", currentDate);
        }
        // 重新查询单据并更新状态
        SWCDataServiceHelper bizDataBillHelper = HPDIDataServiceHelper.HPDI_BIZDATABILL_HELPER;
        QFilter filter = new QFilter("id", "in", pkIdList);
        // Queries only the three fields being changed.
        DynamicObject[] bizDataBillArr = bizDataBillHelper.query("id,billstatus,auditdate", new QFilter[] { filter });
        for (DynamicObject bizDataBillDy : bizDataBillArr) {
            bizDataBillDy.set("billstatus", "C");
            bizDataBillDy.set("auditdate", currentDate);
        }
        // If none of the ids exist in the database, there is nothing to update.
        if (SWCArrayUtils.isEmpty(bizDataBillArr)) {
            return;
        }

        bizDataBillHelper.update(bizDataBillArr);

    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs args) {
        DynamicObject[] dataEntities = args.getDataEntities();
        for (DynamicObject dataEntity : dataEntities) {
            logger.info("FrontBizDataSaveAndEffectOp-endOperationTransaction billNo is:{}", dataEntity.getString("billno"));
            // The records returned by the submission step are kept for the salary transfer after
            // the transaction.
            List<DynamicObject> objs = BizDataHelper.submissionDo(dataEntity);
            objsMap.put(dataEntity,objs);
            logger.info("FrontBizDataSaveAndEffectOp-endOperationTransaction billNo is:{} objs.size:{}", dataEntity.getString("billno"), objs.size());
        }
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs args) {
        DynamicObject[] dataEntities = args.getDataEntities();
        for (DynamicObject dataEntity : dataEntities) {
            logger.info("FrontBizDataSaveAndEffectOp-afterExecuteOperationTransaction billNo is:{}", dataEntity.getString("billno"));

            // 转薪模式为1时不在此处异步转算
            String tranSalaryMode = dataEntity.getString("bizitemgroup.transalarymode");
            // Bills in mode "1" are skipped here; any other value, including null, goes ahead.
            if (!"1".equals(tranSalaryMode)) {
                List<DynamicObject> objs = objsMap.get(dataEntity);
                // A missing or empty record list means there is nothing to transfer.
                if (!CollectionUtils.isEmpty(objs)) {
                    logger.info("FrontBizDataSaveAndEffectOp-afterExecuteOperationTransaction billNo is:{} objs.size:{}", dataEntity.getString("billno"),objs.size());
                    transSalary(dataEntity,objs);
                }
            }
        }

    }

    /**
     * 分批异步转算
     * @param dataEntity
     * @param objs
     */
    private void transSalary(DynamicObject dataEntity, List<DynamicObject> objs) {
        // Runs on a pool thread, so the operation returns without waiting, and any failure is only
        // logged.
        SWCThreadPoolFactory.getBizdataSyncThreadpool().execute(() -> {
            logger.info("FrontBizDataSaveAndEffectOp-afterExecuteOperationTransaction-transSalary billNo is:{} objs.size:{}",
                dataEntity.getString("billno"), objs.size());
            // Splits the records into batches, which are then processed one after another.
            List<List<DynamicObject>> objsSplit = BizDataHelper.splitBizData(objs);
            for (List<DynamicObject> objsBatch : objsSplit) {
                // Each batch gets a new transaction, so a failure rolls back only that batch and
                // the loop moves on to the next one.
                TXHandle txHandle = TX.requiresNew();
                try {
                    logger.info(
                        "FrontBizDataSaveAndEffectOp-afterExecuteOperationTransaction-transSalary-begin billNo is:{} objsBatch.size:{}",
                        dataEntity.getString("billno"), objsBatch.size());
                    // Billtype "2" goes through UpdateTransSalaryService and any other billtype
                    // through AddTransSalaryService, both with the AUTO_TRANS_SALARY step code.
                    if ("2".equals(dataEntity.getString("billtype"))) {
                        logger.info("FrontBizDataSaveAndEffectOp threadPool.execute() start");

                        BizDataHelper.getTransSalaryService(UpdateTransSalaryService.class)
                            .transSalary(objsBatch, OperateStep.AUTO_TRANS_SALARY.getCode());

                        logger.info("FrontBizDataSaveAndEffectOp (UpdateTransSalaryService.class).transSalary() execution is completed");
                        txHandle.commit();
                        // Skips the add path and the end log; the finally block still closes the
                        // handle.
                        continue;
                    }
                    BizDataHelper.getTransSalaryService(AddTransSalaryService.class)
                        .transSalary(objsBatch, OperateStep.AUTO_TRANS_SALARY.getCode());

                    txHandle.commit();
                    logger.info(
                        "FrontBizDataSaveAndEffectOp-afterExecuteOperationTransaction-transSalary-end billNo is:{} objsBatch.size:{}",
                        dataEntity.getString("billno"), objsBatch.size());
                } catch (Exception exception) {
                    // 事务回滚
                    txHandle.markRollback();
                    logger.error("FrontBizDataSaveAndEffectOp-afterExecuteOperationTransaction-error...", exception);
                } finally {
                    // Closes the handle on every path, whether committed or marked for rollback.
                    txHandle.close();
                }
            }
        });
    }

}
