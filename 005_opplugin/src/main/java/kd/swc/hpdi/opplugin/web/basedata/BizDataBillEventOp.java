/*
 * Drives business data bills through workflow status changes and then imports salary adjustments
 * from them. Inside the transaction, the operation key chooses a status code that is written to
 * every reloaded bill, and approval also stamps the audit date. After the transaction ends,
 * approved bills are submitted one at a time. After the whole operation, each bill whose item
 * group mode is not "1" gets an asynchronous salary-import job. That job splits the bill's
 * business data into batches and runs each batch in its own new transaction, so a failing batch is
 * rolled back and logged without undoing the others.
 */
package kd.swc.hpdi.opplugin.web.basedata;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.swc.hpdi.business.bizdata.enums.OperateStep;
import kd.swc.hpdi.business.helper.BizDataHelper;
import kd.swc.hpdi.business.helper.HPDIDataServiceHelper;
import kd.swc.hpdi.business.service.AddTransSalaryService;
import kd.swc.hpdi.business.service.UpdateTransSalaryService;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.threadpool.SWCThreadPoolFactory;

/**
 * 业务数据单据审批流状态处理及调薪引入
 */
public class BizDataBillEventOp extends AbstractOperationServicePlugIn {

    private static final Log logger = LogFactory.getLog(BizDataBillEventOp.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs args) {
        List<String> fieldKeys = args.getFieldKeys();
        // The helper supplies the field list; the later steps read billno, billtype and
        // bizitemgroup.transalarymode from these entities, so those keys must stay loaded.
        BizDataHelper.addFieldKeys(fieldKeys);
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs args) {
        super.beginOperationTransaction(args);

        DynamicObject[] regBillObjs = args.getDataEntities();
        // The 10 is only an initial capacity; the list grows to one id per entity.
        List<Long> billIdList = new ArrayList<>(10);
        for (DynamicObject dynamicObject : regBillObjs) {
            Long id = dynamicObject.getLong("id");
            billIdList.add(id);
        }

        SWCDataServiceHelper helper = HPDIDataServiceHelper.HPDI_BIZDATABILL_HELPER;
        QFilter filter = new QFilter("id", "in", billIdList);
        // The bills are reloaded by id so the status and audit date are set on fresh copies, which
        // are then written back by update.
        DynamicObject[] needUpdateBillDy = helper.query(
                "id,billstatus,auditdate,datastatus,entryentity.bizdatastatus,entryentity.errormsg",
                new QFilter[]{filter});

        // wfreject, wfauditing and dosubmit all set "D", wfrejecttosubmit sets "G", wfauditpass
        // sets "C" plus the audit date, and wfauditnotpass sets "E"; any other key changes
        // nothing.
        switch (args.getOperationKey()) {
            // 驳回操作（审批流）
            case "wfreject":
                rejectDo(needUpdateBillDy);
                break;
            // 驳回重新提交操作（审批流）
            case "wfrejecttosubmit":
                rejectToSubmitDo(needUpdateBillDy);
                break;
            // 审核中操作(审批流)
            case "wfauditing":
                audittingDo(needUpdateBillDy);
                break;
            // 重新提交操作
            case "dosubmit":
                doSubmitDo(needUpdateBillDy);
                break;
            case "wfauditpass":
                auditPassDo(needUpdateBillDy);
                break;
            case "wfauditnotpass":
                auditNotPassDo(needUpdateBillDy);
                break;
            default:
                break;
        }
        // Runs for every key, including the default case, so unmatched keys still write the bills
        // back unchanged.
        helper.update(needUpdateBillDy);

    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs args) {
        // Submission runs only for the audit-pass key, after the status change has been written in
        // the transaction step.
        switch (args.getOperationKey()) {
            // 审批流审批通过后，逐个单据执行提交处理
            case "wfauditpass":
                DynamicObject[] dataEntities = args.getDataEntities();
                for (DynamicObject obj : dataEntities) {
                    logger.info("submissionDo_start");
                    // Each bill's failure is logged and swallowed, so one bad bill neither stops
                    // the following bills nor fails the operation.
                    try {
                        BizDataHelper.submissionDo(obj);
                    } catch (Exception ex) {
                        logger.error(ex);
                    }
                    logger.info("submissionDo_end");
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs args) {
        DynamicObject[] dataEntities = args.getDataEntities();
        for (DynamicObject obj : dataEntities) {
            // No operation key is checked here, so the import is queued for every operation this
            // plug-in handles whenever the item group mode is not "1".
            if (!"1".equals(obj.getString("bizitemgroup.transalarymode"))) {
                // 异步执行调薪引入
                SWCThreadPoolFactory.getBizdataSyncThreadpool().execute(() -> {
                    logger.info("transSalary_start KEY_APPLY_NO is {}, KEY_BILL_TYPE is {}", obj.getString("billno"), obj.getString("billtype"));
                    SWCDataServiceHelper bizDataHelper = HPDIDataServiceHelper.HPDI_BIZDATA_HELPER;
                    // The bill's business data rows are those whose applyno equals the bill
                    // number.
                    QFilter bizDataFilter = new QFilter("applyno", "=", obj.getString("billno"));
                    DynamicObject[] bizDataArr = bizDataHelper.query(
                            "id, bizdatastatus, batchnum, empposorgrel, salaryfile, payrollgrp, bizitemgroup, bizitemgroup.calperiodtype.id, bizitem, currency, effectivedate, expirydate, bizdatacode, description, value, transsalaryerror, submitdate, errormsg, billtype, calfrequency, bizdatarecord, depemp",
                            new QFilter[]{bizDataFilter});

                    // Each batch from splitBizData is imported separately, so the number of
                    // separate transactions equals the number of batches.
                    List<List<DynamicObject>> bizDatasSplit = BizDataHelper.splitBizData(Arrays.asList(bizDataArr));
                    for (List<DynamicObject> bizDatas : bizDatasSplit) {
                        // requiresNew gives each batch its own transaction, independent of the
                        // others and of the finished operation.
                        TXHandle txHandle = TX.requiresNew();
                        try {
                            // A bill type of "2" routes the batch to the update service; every
                            // other type goes to the add service. Both are called with the auto
                            // step code.
                            if ("2".equals(obj.getString("billtype"))) {
                                BizDataHelper.getTransSalaryService(UpdateTransSalaryService.class).transSalary(bizDatas, OperateStep.AUTO_TRANS_SALARY.getCode());
                            } else {
                                BizDataHelper.getTransSalaryService(AddTransSalaryService.class).transSalary(bizDatas, OperateStep.AUTO_TRANS_SALARY.getCode());
                            }
                            txHandle.commit();
                        } catch (Exception exception) {
                            // Only the failing batch is rolled back; the loop continues with the
                            // next batch.
                            txHandle.markRollback();
                            logger.error("transSalary_start...error...", exception);
                        } finally {
                            // close runs on both paths, ending the transaction after a commit or
                            // after a rollback mark.
                            txHandle.close();
                        }
                    }
                    logger.info("transSalary_end");
                });
            }
        }
    }

    private void rejectDo(DynamicObject[] regBillObjs) {
        setApproveBillStatus(regBillObjs, "D");
    }

    private void rejectToSubmitDo(DynamicObject[] regBillObjs) {
        setApproveBillStatus(regBillObjs, "G");
    }

    private void audittingDo(DynamicObject[] regBillObjs) {
        setApproveBillStatus(regBillObjs, "D");
    }

    private void doSubmitDo(DynamicObject[] regBillObjs) {
        setApproveBillStatus(regBillObjs, "D");
    }

    /**
     * Besides status "C", each approved bill gets the current time as its audit date.
     */
    private void auditPassDo(DynamicObject[] regBillObjs) {
        setApproveBillStatus(regBillObjs, "C");
        for (DynamicObject dynamicObject : regBillObjs) {
            dynamicObject.set("auditdate", new Date());
        }
    }

    private void auditNotPassDo(DynamicObject[] regBillObjs) {
        setApproveBillStatus(regBillObjs, "E");
    }

    /**
     * Writes the same status code to every bill in the array, changing nothing else.
     */
    private void setApproveBillStatus(DynamicObject[] regBillObjs, String billStatus) {
        for (DynamicObject dynamicObject : regBillObjs) {
            dynamicObject.set("billstatus", billStatus);
        }
    }
}
