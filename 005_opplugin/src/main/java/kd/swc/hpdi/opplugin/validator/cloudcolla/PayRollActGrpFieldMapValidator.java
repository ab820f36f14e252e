/*
 * Blocks saving a pay-roll item group when a row's pay-roll item must have field mapping and one
 * of that item's cloud collaboration triggers requires mapping for an entity that the row's
 * field-mapping sub-entries do not cover. validate passes each entity to checkIfFieldMapNotChoose,
 * which asks the helper which items need mapping. validateFieldMapNotChoose then compares, row by
 * row, the entity numbers that must be mapped with the ones actually mapped. It adds one fatal
 * error per offending row, listing the display names of the missing entities.
 */
package kd.swc.hpdi.opplugin.validator.cloudcolla;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.swc.hpdi.business.cloudcolla.HPDICloudCollaHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 对薪资项目分组是否关联字段映射的校验
 */
public class PayRollActGrpFieldMapValidator extends AbstractValidator {

    private static final Log LOGGER = LogFactory.getLog(PayRollActGrpFieldMapValidator.class);

    @Override
    public void validate() {
        ExtendedDataEntity[] extendedDataEntities = this.getDataEntities();
        for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
            checkIfFieldMapNotChoose(extendedDataEntity);
        }
    }

    /**
     * 检查薪资项目分组是否勾选字段映射
     */
    private void checkIfFieldMapNotChoose(ExtendedDataEntity extendedDataEntity) {
        DynamicObject payRollGrpDyObj = extendedDataEntity.getDataEntity();
        DynamicObjectCollection entryEntities = payRollGrpDyObj.getDynamicObjectCollection("entryentity");
        //过滤出了薪资项目分组对应的薪资项目必填字段映射的薪资项目-是否必填字段映射方案
        Map<String, Boolean> payRollActIsMustFieldMapRel = HPDICloudCollaHelper.getInstance().getPayRollActGrpIsMustFieldMap(entryEntities);
        // An empty map means no item in the group needs mapping, so every row is skipped and no
        // trigger query runs.
        if (CollectionUtils.isEmpty(payRollActIsMustFieldMapRel)) {
            return;
        }
        // Each row is checked on its own, so a group with several failing rows gets one error per
        // row.
        for (DynamicObject entryEntity : entryEntities) {
            // 若薪资项目 必须绑定字段映射、且改薪资项目未绑定字段映射时，报错提示
            validateFieldMapNotChoose(payRollActIsMustFieldMapRel, extendedDataEntity, entryEntity);
        }
    }

    /**
     * 校验薪资项目分组是否勾选字段映射
     */
    private void validateFieldMapNotChoose(Map<String, Boolean> payRollActIsMustFieldMapRel, ExtendedDataEntity extendedDataEntity, DynamicObject entryEntity) {
        DynamicObject payRollActDyobj = entryEntity.getDynamicObject("payrollact");
        // 若薪资项目未勾选 "是否必填字段映射方案"，则不需要校验
        if (!payRollActIsMustFieldMapRel.getOrDefault(payRollActDyobj.getString("id"), Boolean.FALSE)) {
            return;
        }
        // The trigger entity is read through this helper; the early returns below mean no query
        // runs for items without trigger entries.
        SWCDataServiceHelper triggerCollaOrm = new SWCDataServiceHelper("hsbs_triggercolla");
        DynamicObjectCollection triggerList = payRollActDyobj.getDynamicObjectCollection("entryentity");
        // An item with no trigger entries has nothing that must be mapped, so the row passes.
        if (CollectionUtils.isEmpty(triggerList)) {
            return;
        }
        //获取薪资项目配置的 云协作触发器
        List<Long> triggerIds = triggerList.stream().map(tr -> tr.getDynamicObject("triggercolla").getLong("id")).collect(Collectors.toList());
        //获取薪资项目配置的 云协作触发器 ,同时过滤出哪些触发器配置了操作对象的字段 是否必填字段映射方案
        DynamicObject[] triggerObjs = triggerCollaOrm.query("ismustfieldmapping,entityobject",new QFilter[]{new QFilter("id","in",triggerIds)});
        // If none of the trigger ids match a stored trigger, nothing is required and the row
        // passes.
        if (null == triggerObjs || triggerObjs.length == 0) {
            return;
        }
        // Collects the entity numbers of triggers whose ismustfieldmapping is "1"; any other
        // value, including null, is ignored. If two triggers share an entity, its number appears
        // twice and so does its name in the message.
        List<String> mustMappedField = new ArrayList<>();
        for (int i = 0; i < triggerObjs.length; i++) {
            if ("1".equals(triggerObjs[i].getString("ismustfieldmapping"))) {
                mustMappedField.add(triggerObjs[i].getString("entityobject.number"));
            }
        }
        // Entity numbers already chosen for this row, read as fbasedataid.number from the
        // actgfieldmapobj collection of each sub-entry; empty collections are skipped.
        List<String> isMappedField = new ArrayList<>(10);
        DynamicObjectCollection fieldMapEntryEntity = entryEntity.getDynamicObjectCollection("subentryentity");
        if (!CollectionUtils.isEmpty(fieldMapEntryEntity)) {
            List<DynamicObjectCollection> collect = fieldMapEntryEntity.stream().map(field -> field.getDynamicObjectCollection("actgfieldmapobj")).collect(Collectors.toList());
            if(!CollectionUtils.isEmpty(collect)){
                for (DynamicObjectCollection row : collect) {
                    if(CollectionUtils.isEmpty(row)){
                        continue;
                    }
                    isMappedField.addAll(row.stream().map(objs->objs.getString("fbasedataid.number")).collect(Collectors.toList()) );
                }
            }
        }
        List<String> msgStr = new ArrayList<>(10);
        for (String field : mustMappedField) {
            // Matching is an exact string compare on entity numbers, done by a linear search of
            // the list.
            if (!isMappedField.contains(field)) {
                // Entity metadata is read from the cache so that the message shows the display
                // name rather than the number.
                MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(field);
                msgStr.add(dataEntityType.getDisplayName().toString());
            }
        }
        if (!CollectionUtils.isEmpty(msgStr)) {
            // Example: missing entities named A and B are joined to A”、“B, and the message's own
            // quotes turn this into “A”、“B”.
            String join = String.join("”、“", msgStr);
            // The fatal error names the pay-roll item and the unmapped entities; the key and
            // project strings select the localised text.
            this.addFatalErrorMessage(extendedDataEntity, MessageFormat.format(ResManager.loadKDString("字段取值设置面板的“{0}”的“{1}”未选择字段映射方案，不能保存。", "PayRollActGrpValidator_1", "swc-hpdi-opplugin", new Object[0]), payRollActDyobj.getString("name"), join));
        }
    }

}
