/*
 * When a task rule change is confirmed, replaces the rule's dispatcher schedule. The old plan and
 * job are deleted, and for rules not set to run immediately a new job and plan are built from the
 * rule. Immediate rules instead have their schedule and job references cleared. Nothing happens
 * for the hpdi_taskarrange form. Entities are handled one at a time, so a failure stops the loop
 * after earlier entities are already rescheduled.
 */
package kd.swc.hpdi.opplugin.web.basedata;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.DcJsonSerializer;
import kd.bos.dataentity.serialization.DynamicObjectSerializationBinder;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.swc.hpdi.business.basedata.JobDispatcherHelper;
import kd.swc.hsbp.business.job.JobDispatcherService;

public class TaskRuleHisConfirmChangeOp extends AbstractOperationServicePlugIn {
    private Log log = LogFactory.getLog(TaskRuleHisConfirmChangeOp.class);
    /**
     * This serializer is for the hpdi_taskruleschplan type and is handed to createPlan when plans
     * are rebuilt.
     */
    private DcJsonSerializer schDcSerializer = new DcJsonSerializer(
            new DynamicObjectSerializationBinder(new DynamicObjectType("hpdi_taskruleschplan")));

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs args) {
        List<String> fieldKeys = args.getFieldKeys();
        fieldKeys.add("schedule");
        fieldKeys.add("job");
        fieldKeys.add("immediately");
        fieldKeys.add("execplanjson");
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs args) {
        DynamicObject[] dataEntities = args.getDataEntities();
        String formId = this.billEntityType.getExtendName();
        if ("hpdi_taskarrange".equals(formId)) {
            return;
        }
        for (DynamicObject dataEntity : dataEntities) {
            // A failed plan deletion throws KDBizException, which ends the operation with the
            // localized message.
            Boolean isDeletePlanSuccess = JobDispatcherService.getInstance()
                    .deletePlan(dataEntity.getString("schedule.id"));
            log.info("TaskRuleHisConfirmChangeOp.isDeletePlanSuccess is: {}", isDeletePlanSuccess);
            if (!isDeletePlanSuccess) {
                throw new KDBizException(
                        ResManager.loadKDString("禁用失败，删除调度计划发生异常，请稍后再试。", "TaskRuleHisConfirmChangeOp_0", "swc-hpdi-opplugin"));
            }
            // The job deletion result is only logged, and the loop continues whether or not it
            // succeeded.
            Boolean isDeleteJobSuccess = JobDispatcherService.getInstance()
                    .deleteJob(dataEntity.getString("job.id"));
            log.info("TaskRuleHisConfirmChangeOp.isDeleteJobSuccess is: {}", isDeleteJobSuccess);

            // 根据执行方式 进行重新创建
            if (!dataEntity.getBoolean("immediately")) {
                String jobId = JobDispatcherHelper.getInstance()
                        .createJob(dataEntity);
                log.info("TaskRuleHisConfirmChangeOp.createJob is: {}", jobId);
                // The new plan is created for the id that createJob just returned.
                String planId = JobDispatcherHelper.getInstance()
                        .createPlan(jobId, dataEntity, schDcSerializer);
                log.info("TaskRuleHisConfirmChangeOp.createJob is: {}", planId);
            } else {
                // 即时执行
                dataEntity.set("schedule", null);
                // Both references are cleared on the in-memory entity before the transaction, so
                // the operation carries on with them empty.
                dataEntity.set("job", null);
            }
        }
    }

}
