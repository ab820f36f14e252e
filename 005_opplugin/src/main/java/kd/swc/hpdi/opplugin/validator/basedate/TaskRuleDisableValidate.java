/*
 * Checks each rule of the disable operation. A rule already disabled fails at once. Otherwise it
 * fails if one of its tasks is running. getRuleIdsWithRunningTask collects the selected rule ids
 * and finds, in one query, the enabled running tasks pointing at them. For example, if rules 10
 * and 11 are selected and only rule 11 has an enabled task in "C", only rule 11 gets the second
 * error.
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
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 任务规则禁用操作校验器
 * <p>
 * A rule that is already disabled, or whose tasks are running ("C"), may not be disabled.
 * </p>
 */
public class TaskRuleDisableValidate extends AbstractValidator {

    @Override
    public void validate() {
        ExtendedDataEntity[] extendedDataEntities = this.getDataEntities();
        // These ids are computed once for the batch before any rule is checked.
        Set<Long> runningRuleIds = getRuleIdsWithRunningTask(extendedDataEntities);
        for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            if ("0".equals(dataEntity.getString("enable"))) {
                addFatalErrorMessage(extendedDataEntity, ResManager.loadKDString("任务规则已为禁用状态。",
                        "TaskRuleDisableValidate_0", "swc-hpdi-opplugin", new Object[0]));
                continue;
            }
            // This check is reached only for rules that are not disabled, so each rule gets at
            // most one error.
            if (runningRuleIds.contains(dataEntity.getLong("id"))) {
                addFatalErrorMessage(extendedDataEntity, ResManager.loadKDString("存在执行中的协作任务，不允许禁用该任务规则。",
                        "TaskRuleDisableValidate_1", "swc-hpdi-opplugin", new Object[0]));
            }
        }
    }

    private Set<Long> getRuleIdsWithRunningTask(ExtendedDataEntity[] extendedDataEntities) {
        Set<Long> result = new HashSet<>(16);
        // An empty batch returns early and runs no query.
        if (extendedDataEntities.length == 0) {
            return result;
        }
        List<Long> ruleIds = new ArrayList<>(extendedDataEntities.length);
        for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
            ruleIds.add(extendedDataEntity.getDataEntity().getLong("id"));
        }
        // Task rules (hpdi_taskrule) have their tasks in hpdi_taskcenter, task arrangements
        // (hpdi_taskarrange) in hpdi_collatask.
        String ruleEntity = extendedDataEntities[0].getDataEntity().getDataEntityType().getName();
        // The first rule's entity decides which task entity is queried for the whole batch, so
        // mixed batches are not split.
        String taskEntity = "hpdi_taskarrange".equals(ruleEntity) ? "hpdi_collatask" : "hpdi_taskcenter";
        QFilter filter = new QFilter("taskrule", "in", ruleIds);
        // Only tasks that are both running and enabled block the disable. An abandoned task still
        // marked "C" does not.
        filter.and(new QFilter("taskexecutestatus", "=", "C"));
        filter.and(new QFilter("enable", "=", "1"));
        DynamicObject[] tasks = new SWCDataServiceHelper(taskEntity).query("id,taskrule", new QFilter[]{filter});
        for (DynamicObject task : tasks) {
            // Several running tasks of one rule collapse into a single id in the set.
            result.add(task.getLong("taskrule.id"));
        }
        return result;
    }
}
