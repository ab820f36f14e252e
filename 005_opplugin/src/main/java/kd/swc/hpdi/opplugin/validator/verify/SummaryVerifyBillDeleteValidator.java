/*
 * Stops deletion of bills whose linked collaboration task is enabled. queryCollaTaskData groups
 * each bill's task id under the type name stored in collataskclass and loads id and enable in one
 * helper call. validate then looks up each bill's task by class and id and adds an error when
 * enable is "1".
 */
package kd.swc.hpdi.opplugin.validator.verify;

import com.google.common.collect.HashBasedTable;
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
 * 删除校验器
 */
public class SummaryVerifyBillDeleteValidator extends AbstractValidator {

    /**
     * These fields hold the task's entity type name and its id; together they form the row and
     * column keys of the lookup table.
     */
    public static final String COLLA_TASK_CLASS = "collataskclass";
    public static final String COLLA_TASK_ID = "collatask.id";

    @Override
    public void validate() {
        ExtendedDataEntity[] dataList = this.getDataEntities();
        Table<String, Long, DynamicObject> collaTaskTable = queryCollaTaskData(dataList);
        for (ExtendedDataEntity data : dataList) {
            DynamicObject dataEntity = data.getDataEntity();
            String ctClass = dataEntity.getString(COLLA_TASK_CLASS);
            long ctId = dataEntity.getLong(COLLA_TASK_ID);
            DynamicObject collaTask = collaTaskTable.get(ctClass, ctId);
            // No loaded task means nothing depends on the bill, so it may be deleted.
            if (collaTask == null) {
                continue;
            }

            String enable = collaTask.getString("enable");
            if ("1".equals(enable)) {
                this.addErrorMessage(data, ResManager.loadKDString("核定单已生成协作任务，不允许删除。",
                    "SummaryVerifyBillDeleteValidator_0", "swc-hpdi-opplugin", new Object[]{}));
            }
        }
    }

    private Table<String, Long, DynamicObject> queryCollaTaskData(ExtendedDataEntity[] dataEntities) {
        // An empty batch skips the helper call and returns an empty table, so validate adds
        // nothing.
        if (dataEntities == null || dataEntities.length == 0) {
            return HashBasedTable.create();
        }

        Map<String, Set<Long>> param = new HashMap<>(16);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject data = dataEntity.getDataEntity();
            String ctClass = data.getString(COLLA_TASK_CLASS);
            long ctId = data.getLong(COLLA_TASK_ID);
            // Every bill adds whatever class and id it holds, even one with no task; such a pair
            // simply finds no row later.
            Set<Long> tempIds = param.computeIfAbsent(ctClass, item -> new HashSet<>(16));
            tempIds.add(ctId);
        }
        return HPDICloudCollaHelper.getInstance().queryMultiClassObject(param, "id,enable");
    }
}
