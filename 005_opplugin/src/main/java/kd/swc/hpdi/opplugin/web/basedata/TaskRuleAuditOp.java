/*
 * Audits task rules, with a uniqueness validator running first. Before the transaction, a
 * scheduled job and its execution plan are created for each rule that is not marked immediate.
 * After the transaction, each audited rule is re-read from its form. The record that
 * TaskRuleHelper.getAnotherData returns for it with argument "1" is then disabled, with the
 * current time and user as modification time and modifier.
 */
package kd.swc.hpdi.opplugin.web.basedata;

import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.serialization.DcJsonSerializer;
import kd.bos.dataentity.serialization.DynamicObjectSerializationBinder;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.swc.hpdi.business.basedata.JobDispatcherHelper;
import kd.swc.hpdi.business.basedata.TaskRuleHelper;
import kd.swc.hpdi.opplugin.validator.TaskRuleUniqueValidator;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 任务规则审核操作插件类
 */
public class TaskRuleAuditOp extends AbstractOperationServicePlugIn {

    private Log log = LogFactory.getLog(TaskRuleAuditOp.class);

    /**
     * 定时任务执行计划序列化工具
     */
    private DcJsonSerializer schDcSerializer =
            new DcJsonSerializer(new DynamicObjectSerializationBinder(new DynamicObjectType("hpdi_taskruleschplan")));

    @Override
    public void onAddValidators(AddValidatorsEventArgs event) {
        super.onAddValidators(event);
        event.addValidator(new TaskRuleUniqueValidator());
    }

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs args) {
        List<String> fieldKeys = args.getFieldKeys();
        fieldKeys.add("execplanjson");
        fieldKeys.add("msgsubscriber");
        fieldKeys.add("status");
        fieldKeys.add("createorg");
        fieldKeys.add("number");
        fieldKeys.add("enable");
        fieldKeys.add("modifytime");
        fieldKeys.add("modifier");
        fieldKeys.add("immediately");
    }




    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs args) {
        // Runs before the transaction begins; rules marked immediate get no job or plan here.
        DynamicObject[] dataEntities = args.getDataEntities();
        // 审核定时任务相关数据
        for (DynamicObject dataEntity : dataEntities) {
            // 定时任务
            if (!dataEntity.getBoolean("immediately")) {
                // 创建定时任务
                String jobId = JobDispatcherHelper.getInstance().createJob(dataEntity);
                // The job is created first because createPlan needs its id.
                log.info("beginOperationTransaction.planId = {}", jobId);
                // 创建执行计划
                String planId = JobDispatcherHelper.getInstance().createPlan(jobId, dataEntity, schDcSerializer);
                // Both ids are only logged and are not stored on the rule by this method.
                log.info("beginOperationTransaction.planId = {}", planId);
            }
        }
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs args) {
        DynamicObject[] dataEntities = args.getDataEntities();
        // One timestamp and one user are shared by every record disabled in this call.
        Date disableDate = new Date();
        Long userId = RequestContext.get().getCurrUserId();
        // This form id drives both the re-read of each rule and the helper that saves the other
        // record.
        String formId = super.billEntityType.getExtendName();
        if (StringUtils.isEmpty(formId)) {
            formId = "hpdi_taskrule";
        }
        for (DynamicObject dataEntity : dataEntities) {
            DynamicObject selectObject = TaskRuleHelper.getTaskRuleById(dataEntity.getLong("id"), formId);
            // A rule that cannot be re-read is skipped.
            if (selectObject != null) {
                SWCDataServiceHelper anotherHelper = new SWCDataServiceHelper( formId);
                DynamicObject anotherObject = TaskRuleHelper.getAnotherData(anotherHelper, selectObject, "1");
                if (anotherObject != null) {
                    // Only the returned record is changed, and updateOne saves each one
                    // separately; the audited rule itself is not modified here.
                    anotherObject.set("enable", "0");
                    anotherObject.set("modifytime", disableDate);
                    anotherObject.set("modifier", userId);
                    anotherHelper.updateOne(anotherObject);
                }
            }
        }
    }

}
