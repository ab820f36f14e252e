/*
 * Checks, for each task of the execute operation, first its received message and then its task
 * rule. Before the loop, getTaskRules gathers the non-zero rule ids of all tasks and loads their
 * enable flags in one query. Each task stops at its first failed check, so it gets at most one of
 * these three errors. A task whose rule id is 0, or whose rule the query doesn't return, passes
 * the rule check.
 */
package kd.swc.hpdi.opplugin.validator.basedate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 任务执行操作校验器：关联数据状态
 * <p>
 * The task's received message must exist and not be abandoned, and its task rule must still be
 * enabled.
 * </p>
 */
public class TaskCenterExecuteDataStatusValidator extends AbstractValidator {

    @Override
    public void validate() {
        ExtendedDataEntity[] extendedDataEntities = this.getDataEntities();
        Map<Long, DynamicObject> taskRuleMap = getTaskRules(extendedDataEntities);
        for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            // An id of 0 means the message reference is empty.
            if (dataEntity.getLong("orgmsgrecvcenter.id") == 0L) {
                addFatalErrorMessage(extendedDataEntity, ResManager.loadKDString("任务关联的业务事件不存在，不允许执行。",
                        "TaskCenterExecuteDataStatusValidator_0", "swc-hpdi-opplugin", new Object[0]));
                continue;
            }
            // Only the exact string "0" counts as abandoned. Any other value, including null,
            // passes.
            if ("0".equals(dataEntity.getString("orgmsgrecvcenter.enable"))) {
                addFatalErrorMessage(extendedDataEntity, ResManager.loadKDString("任务关联的业务事件已废弃，不允许执行。",
                        "TaskCenterExecuteDataStatusValidator_1", "swc-hpdi-opplugin", new Object[0]));
                continue;
            }
            // Rules missing from the map are not reported. Only a loaded rule whose enable is "0"
            // blocks the task.
            DynamicObject taskRule = taskRuleMap.get(dataEntity.getLong("taskrule.id"));
            if (taskRule != null && "0".equals(taskRule.getString("enable"))) {
                addFatalErrorMessage(extendedDataEntity, ResManager.loadKDString("任务关联的任务规则已禁用，不允许执行。",
                        "TaskCenterExecuteDataStatusValidator_2", "swc-hpdi-opplugin", new Object[0]));
            }
        }
    }

    /**
     * The tasks' rules by id. Tasks (hpdi_taskcenter) take their rules from hpdi_taskrule,
     * collaboration tasks (hpdi_collatask) from hpdi_taskarrange.
     */
    private Map<Long, DynamicObject> getTaskRules(ExtendedDataEntity[] extendedDataEntities) {
        Map<Long, DynamicObject> result = new HashMap<>(16);
        List<Long> taskRuleIds = new ArrayList<>(extendedDataEntities.length);
        for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
            long taskRuleId = extendedDataEntity.getDataEntity().getLong("taskrule.id");
            if (taskRuleId != 0L) {
                taskRuleIds.add(taskRuleId);
            }
        }
        if (taskRuleIds.isEmpty()) {
            return result;
        }
        // The first task's entity name chooses the rule entity for the whole batch, so all the
        // tasks checked together must belong to one entity.
        String taskEntity = extendedDataEntities[0].getDataEntity().getDataEntityType().getName();
        String taskRuleEntity = "hpdi_collatask".equals(taskEntity) ? "hpdi_taskarrange" : "hpdi_taskrule";
        // Only id and enable are loaded, which is all that validate reads.
        DynamicObject[] taskRules = new SWCDataServiceHelper(taskRuleEntity).query("id,enable",
                new QFilter[]{new QFilter("id", "in", taskRuleIds)});
        for (DynamicObject taskRule : taskRules) {
            result.put(taskRule.getLong("id"), taskRule);
        }
        return result;
    }
}
