/*
 * Checks, on save, the collaboration rules that a task rule record pulls into its entries. For
 * each record it loads the referenced rules, with their activity entries, grouped by rule type. It
 * reports rules that are missing, not enabled or not audited. It then walks the activities of
 * every found rule, across all entries, to detect an activity that appears in more than one place.
 * All duplicates are reported in one message per record.
 */
package kd.swc.hpdi.opplugin.validator;

import java.text.MessageFormat;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.swc.hpdi.business.basedata.TaskRuleHelper;

/**
 * <p>
 * 保存校验：
 * 1.引入的协作规则需存在、可用且已审核；
 * 2.引入的协作规则中不能有重复的协作活动。
 * </p>
 *
 */
public class TaskRuleSaveValidator extends AbstractValidator {

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        // 校验协作规则错误
        for (ExtendedDataEntity dataEntity : dataEntities) {
            this.validateEnable(dataEntity);
        }
    }

    private void validateEnable(ExtendedDataEntity dataEntity) {
        DynamicObject data = dataEntity.getDataEntity();
        if (data == null) {
            return;
        }
        DynamicObjectCollection entryEntity = data.getDynamicObjectCollection("entryentity");
        if (entryEntity == null || entryEntity.size() == 0) {
            return;
        }
        String props = "id,name,enable,status,entryentity,entryentity.payrollact,entryentity.payrollact.id,entryentity.payrollact.name";
        // Returns rule type → rule id → stored rule, including the rule's own activity entries
        // used for the duplicate check.
        Map<String, Map<Long, DynamicObject>> collaRuleDyMap =
            TaskRuleHelper.queryCollaRuleInfo(entryEntity, props);

        // set holds every activity id seen across all entries of this record; set2 holds ids
        // already written to the message, so each duplicate name is listed once.
        Set<Long> set = new HashSet<>(16);
        Set<Long> set2 = new HashSet<>(16);
        data.getLong("scene.id");
        StringBuilder builder = new StringBuilder(); // 存储重复的协作活动
        // 记录是否已存在
        boolean containsSameAct = Boolean.FALSE;
        for (DynamicObject dynamicObject : entryEntity) {
            long collaRuleId = dynamicObject.getLong("collarule.id");
            String name = dynamicObject.getString("collarule.name");
            String type = dynamicObject.getString("collaruletype");
            Map<Long, DynamicObject> collaRuleMap = collaRuleDyMap.get(type);
            // A missing type map and a missing rule give the same not-found message, and the entry
            // then skips the enable, status and activity checks.
            if (collaRuleMap == null) {
                this.addErrorMessage(dataEntity, MessageFormat.format(
                    ResManager.loadKDString("协作规则{0}不存在，请重新选择。", "TaskRuleSaveValidator_3",
                        "swc-hpdi-opplugin"),
                    name));
                continue;
            }
            DynamicObject collaRuleDyDb = collaRuleMap.get(collaRuleId);
            if (collaRuleDyDb == null) {
                this.addErrorMessage(dataEntity, MessageFormat.format(
                    ResManager.loadKDString("协作规则{0}不存在，请重新选择。", "TaskRuleSaveValidator_3",
                        "swc-hpdi-opplugin"),
                    name));
                continue;
            }
            // The enable and status checks are independent, so one rule can add both messages and
            // still take part in the duplicate check.
            if (!"1".equals(collaRuleDyDb.getString("enable"))) {
                this.addErrorMessage(dataEntity, MessageFormat.format(
                    ResManager.loadKDString("协作规则{0}不可用，请重新选择。", "TaskRuleSaveValidator_0",
                        "swc-hpdi-opplugin"),
                    name));
            }
            if (!"C".equals(collaRuleDyDb.getString("status"))) {
                this.addErrorMessage(dataEntity, MessageFormat.format(
                    ResManager.loadKDString("协作规则{0}不是已审核，请重新选择。", "TaskRuleSaveValidator_1",
                        "swc-hpdi-opplugin"),
                    name));
            }
            DynamicObjectCollection subEntryEntity =
                collaRuleDyDb.getDynamicObjectCollection("entryentity");
            if (null == subEntryEntity || entryEntity.size() <= 0) {
                continue;
            }

            for (DynamicObject obj : subEntryEntity) {
                Long id = obj.getLong("payrollact.id");
                // ID为1010的协作活动不参与重复判断
                if (1010L == id.longValue()) {
                    set.add(id);
                    continue;
                }
                // 已出现过的协作活动记为重复

                if (set.contains(id)) {
                    if (!set2.contains(id)) {
                        if (containsSameAct) {
                            builder.append('、');
                        }
                        builder.append('“').append(obj.getString("payrollact.name")).append('”');
                        containsSameAct = Boolean.TRUE;
                    }
                    set2.add(id);
                    continue;
                }
                set.add(id);
            }
        }

        // One message per record names all duplicates, joined by '、'.
        if (containsSameAct) {
            this.addErrorMessage(dataEntity, MessageFormat.format(
                ResManager.loadKDString("协作规则设置中存在重复的协作活动{0}，请重新选择。", "TaskRuleSaveValidator_2",
                    "swc-hpdi-opplugin"),
                builder.toString()));
        }
    }
}
