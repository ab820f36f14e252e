/*
 * Checks bills before a collaboration task is created for them manually. A bill not in status C
 * gets an error, and a bill whose linked collaboration task exists and is enabled gets another.
 * The linked task ids are first grouped by entity type name so the helper can load them in one
 * batch. Each bill's task is then looked up in the returned table.
 */
package kd.swc.hpdi.opplugin.validator.verify;

import com.google.common.collect.Table;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.swc.hpdi.business.cloudcolla.HPDICloudCollaHelper;

/**
 * 手工生成任务校验器
 */
public class SummaryVerifyBillCreateTaskValidator extends AbstractValidator {

    @Override
    public void validate() {
        ExtendedDataEntity[] dataList = this.getDataEntities();
        // Keyed by entity type name because collatask can point at objects of different types; the
        // set removes duplicate ids within a type.
        Map<String, Set<Long>> crClassIdMap = new HashMap<>();
        for (ExtendedDataEntity extendedDataEntity : dataList) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            DynamicObject crObject = dataEntity.getDynamicObject("collatask");
            if (crObject != null) {
                long crId = crObject.getLong("id");
                String crClass = crObject.getDynamicObjectType().getName();
                Set<Long> idSet = crClassIdMap.computeIfAbsent(crClass, item -> new HashSet<>(16));
                idSet.add(crId);
            }
        }

        Table<String, Long, DynamicObject> crTable = HPDICloudCollaHelper.getInstance().queryMultiClassObject(crClassIdMap);
        for (ExtendedDataEntity extendedDataEntity : dataList) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            String billStatus = dataEntity.getString("billstatus");
            // C is the only accepted status. This check does not skip the enable check below, so
            // one bill can receive both errors.
            if (!"C".equalsIgnoreCase(billStatus)) {
                addErrorMessage(extendedDataEntity, ResManager.loadKDString("只有审批通过的核定单才能创建任务。",
                    "SummaryVerifyBillCreateTaskValidator_0", "swc-hpdi-opplugin", new Object[]{}));
            }
            DynamicObject tempData = dataEntity.getDynamicObject("collatask");
            // Bills without a linked task get only the status check.
            if (tempData == null) {
                continue;
            }

            long crId = tempData.getLong("id");
            String crClass = tempData.getDynamicObjectType().getName();
            DynamicObject taskCenter = crTable.get(crClass, crId);
            // A task absent from the table, or one whose enable is anything but "1", lets the bill
            // pass.
            if (taskCenter != null && "1".equalsIgnoreCase(taskCenter.getString("enable"))) {
                addErrorMessage(extendedDataEntity, ResManager.loadKDString("已生成协作任务。",
                    "SummaryVerifyBillCreateTaskValidator_1", "swc-hpdi-opplugin", new Object[]{}));
            }
        }
    }

}
