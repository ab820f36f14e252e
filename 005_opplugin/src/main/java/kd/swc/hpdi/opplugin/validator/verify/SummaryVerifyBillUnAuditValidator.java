/*
 * Guards the unapproval of approved bills against their linked collaboration task. Tasks are
 * loaded per entity type in one batch. A bill in status C is rejected while its task status is C.
 * Otherwise it is rejected when every manually verified task entry has reached status C or D, with
 * one message per such entry naming its collaboration rule. Bills in other statuses, bills without
 * a loaded task, and tasks with no entries pass.
 */
package kd.swc.hpdi.opplugin.validator.verify;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.util.CollectionUtils;
import kd.swc.hpdi.business.cloudcolla.HPDICloudCollaHelper;

/**
 * 反审批校验器
 */
public class SummaryVerifyBillUnAuditValidator extends AbstractValidator {

    public static final String COLLA_TASK_CLASS = "collataskclass";
    public static final String COLLA_TASK_ID = "collatask.id";

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        // Tasks are loaded for every bill, including bills skipped below because of their status.
        Table<String, Long, DynamicObject> collaTaskTable = queryCollaTaskData(dataEntities);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject data = dataEntity.getDataEntity();

            String billStatus = data.getString("billstatus");
            if (!"C".equalsIgnoreCase(billStatus)) {
                // 非已审批状态不用校验
                continue;
            }

            String ctClass = data.getString(COLLA_TASK_CLASS);
            long ctId = data.getLong(COLLA_TASK_ID);
            DynamicObject collaTask = collaTaskTable.get(ctClass, ctId);
            if (collaTask == null) {
                continue;
            }

            String taskStatus = collaTask.getString("taskexecutestatus");
            // The continue stops a task in this status from also producing the per-rule messages.
            if ("C".equalsIgnoreCase(taskStatus)) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("反审批失败，协作任务执行中，请等待协作任务完成执行。",
                    "SummaryVerifyBillUnAuditValidator_0", "swc-hpdi-opplugin", new Object[]{}));
                continue;
            }
            DynamicObjectCollection taskCenterEntry = collaTask.getDynamicObjectCollection("entryentity");
            if (CollectionUtils.isEmpty(taskCenterEntry)) {
                continue;
            }
            // Messages are collected first and added only after the loop shows that no manual
            // entry is still pending.
            List<String> msg = new ArrayList<>(taskCenterEntry.size());
            Boolean isAllSuccess = Boolean.TRUE;
            for (DynamicObject taskCenterEntryObj : taskCenterEntry) {
                String exeStatus = taskCenterEntryObj.getString("taskexecutestatusent");
                // Entries that are not manually verified neither block unapproval nor add a
                // message.
                if(!taskCenterEntryObj.getBoolean("ismanualverify")){
                    continue;
                }
                // A single manual entry outside C and D means execution is unfinished; the break
                // discards the collected messages and unapproval is allowed. Example: entries
                // manual D, automatic A and manual C give two messages, while manual D and manual
                // B give none.
                if (!"D".equalsIgnoreCase(exeStatus) && !"C".equalsIgnoreCase(exeStatus)) {
                    isAllSuccess = Boolean.FALSE;
                    break;
                }

                msg.add(ResManager.loadKDString("关联的协作任务的协作规则{0}已根据核定单执行成功，不允许反审批。",
                    "SummaryVerifyBillUnAuditValidator_1", "swc-hpdi-opplugin", new Object[]{taskCenterEntryObj.getString("collarule.name")}));
            }
            // If no entry is manual, msg is empty, so nothing is added even though isAllSuccess
            // stays true.
            if (isAllSuccess) {
                // 人工核定的子单都已执行完成时才报错
                for (String sub : msg) {
                    this.addErrorMessage(dataEntity, sub);
                }
            }
        }
    }

    private Table<String, Long, DynamicObject> queryCollaTaskData(ExtendedDataEntity[] dataEntities) {
        if (dataEntities == null || dataEntities.length == 0) {
            return HashBasedTable.create();
        }

        Map<String, Set<Long>> param = new HashMap<>(16);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject data = dataEntity.getDataEntity();
            String ctClass = data.getString(COLLA_TASK_CLASS);
            long ctId = data.getLong(COLLA_TASK_ID);
            Set<Long> tempIds = param.computeIfAbsent(ctClass, item -> new HashSet<>(16));
            tempIds.add(ctId);
        }
        // Unlike the delete and discard checks, this call passes no field list; the code above
        // reads taskexecutestatus and the entry collection from the result.
        return HPDICloudCollaHelper.getInstance().queryMultiClassObject(param);
    }

}
