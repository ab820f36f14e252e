/*
 * Decides per task whether the execute operation may start it. The checks run in order: abandoned,
 * running "C", succeeded "D", then the flow-order wait. Each task stops at its first failure. The
 * wait check needs data from other tasks, so getMsgIdsWithUnfinishedFlow2Task runs once before the
 * loop. It loads every task of the flow type "1" tasks' messages and collects the messages that
 * still have a flow type "2" task not in "D". For example, if message 7 has flow-2 tasks in "D"
 * and "E", message 7 is collected and its flow-1 task fails.
 */
package kd.swc.hpdi.opplugin.validator.basedate;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.swc.hpdi.business.msgreceive.TaskCenterDataHelper;

/**
 * 任务执行操作校验器：任务状态
 * <p>
 * A task may run when it is not abandoned, not running ("C") and not yet successful ("D"), so
 * pending, failed and retry-able tasks (B, E, F) pass. A flow type "1" task waits until every
 * flow type "2" task of the same received message has succeeded.
 * </p>
 */
public class TaskCenterExecuteTaskValidator extends AbstractValidator {

    @Override
    public void validate() {
        ExtendedDataEntity[] extendedDataEntities = this.getDataEntities();
        // This set is built once for the whole batch, so the per-task loop makes no further
        // queries.
        Set<Long> waitingMsgIds = getMsgIdsWithUnfinishedFlow2Task(extendedDataEntities);
        for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            if ("0".equals(dataEntity.getString("enable"))) {
                addFatalErrorMessage(extendedDataEntity, ResManager.loadKDString("任务已为废弃状态，不允许执行。",
                        "TaskCenterExecuteTaskValidator_0", "swc-hpdi-opplugin", new Object[0]));
                continue;
            }
            String taskExecuteStatus = dataEntity.getString("taskexecutestatus");
            // Status comparisons here are exact and case-sensitive.
            if ("C".equals(taskExecuteStatus)) {
                addFatalErrorMessage(extendedDataEntity, ResManager.loadKDString("任务正在执行中，不允许重复执行。",
                        "TaskCenterExecuteTaskValidator_1", "swc-hpdi-opplugin", new Object[0]));
                continue;
            }
            if ("D".equals(taskExecuteStatus)) {
                addFatalErrorMessage(extendedDataEntity, ResManager.loadKDString("任务已执行成功，不允许重复执行。",
                        "TaskCenterExecuteTaskValidator_2", "swc-hpdi-opplugin", new Object[0]));
                continue;
            }
            // Only flow type "1" tasks wait. Flow type "2" tasks and tasks of other flow types
            // skip this check.
            if ("1".equals(dataEntity.getString("flowtype"))
                    && waitingMsgIds.contains(dataEntity.getLong("orgmsgrecvcenter.id"))) {
                addFatalErrorMessage(extendedDataEntity, ResManager.loadKDString("同一业务事件下流程类型为2的任务未执行成功，暂不允许执行。",
                        "TaskCenterExecuteTaskValidator_3", "swc-hpdi-opplugin", new Object[0]));
            }
        }
    }

    /**
     * Ids of the received messages that have an enabled flow type "2" task not yet successful.
     */
    private Set<Long> getMsgIdsWithUnfinishedFlow2Task(ExtendedDataEntity[] extendedDataEntities) {
        Set<Long> result = new HashSet<>(16);
        List<Long> msgReceiveIds = new ArrayList<>(extendedDataEntities.length);
        for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            // Only flow-1 tasks bring their message id into the lookup. A batch without any flow-1
            // tasks returns early with an empty set.
            if ("1".equals(dataEntity.getString("flowtype"))) {
                msgReceiveIds.add(dataEntity.getLong("orgmsgrecvcenter.id"));
            }
        }
        if (msgReceiveIds.isEmpty()) {
            return result;
        }
        // The helper is built from the first task's entity name, so a batch must not mix task
        // entities.
        TaskCenterDataHelper taskCenterDataHelper =
                new TaskCenterDataHelper(extendedDataEntities[0].getDataEntity().getDataEntityType().getName());
        // The loaded tasks include the flow-1 tasks themselves. Those are skipped below by the
        // flow type check.
        DynamicObject[] taskCenters = taskCenterDataHelper.getTaskCenterByMsgReceiveIds(
                "id,orgmsgrecvcenter,flowtype,taskexecutestatus", msgReceiveIds);
        // A null result counts as no blocking message.
        if (taskCenters == null) {
            return result;
        }
        for (DynamicObject taskCenter : taskCenters) {
            // "D" is compared here ignoring case, unlike the exact checks in validate, so "d" also
            // counts as succeeded.
            if ("2".equals(taskCenter.getString("flowtype"))
                    && !"D".equalsIgnoreCase(taskCenter.getString("taskexecutestatus"))) {
                result.add(taskCenter.getLong("orgmsgrecvcenter.id"));
            }
        }
        return result;
    }
}
