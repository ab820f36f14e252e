/*
 * Validates a request to disable tasks. validate first builds, for each message-receive center
 * referenced by the batch, the task outside the batch with the highest execute sequence, then
 * checks each task in turn: already disabled, two rejected execute status codes, and whether a
 * remaining task later in the same center's order would still depend on it. Status problems are
 * fatal errors while the dependency problem is a plain error.
 */
package kd.swc.hpdi.opplugin.validator.basedate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.swc.hpdi.business.msgreceive.TaskCenterDataHelper;

/**
 * 任务废弃操作校验器
 *
 */
public class TaskCenterDisableValidator extends AbstractValidator {

    @Override
    public void validate() {
        ExtendedDataEntity[] extendedDataEntities = this.getDataEntities();
        // Built once for the whole batch, before the loop, so that tasks disabled together do not
        // block one another.
        Map<Long, DynamicObject> dependencyMap = getMsgDependecyData(extendedDataEntities);
        for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
            // The checks do not stop at the first failure, so one task can collect several
            // messages; an enable value of "0" is reported as already disabled.
            if ("0".equals(extendedDataEntity.getDataEntity().getString("enable"))) {
                addFatalErrorMessage(extendedDataEntity, ResManager.loadKDString("任务已为废弃状态。", "TaskCenterDisableValidator_0", "swc-hpdi-opplugin", new Object[0]));
            }
            // 协作任务校验
            if ("C".equals(extendedDataEntity.getDataEntity().getString("taskexecutestatus"))) {
                addFatalErrorMessage(extendedDataEntity,ResManager.loadKDString("不允许废弃任务执行状态为执行中的任务。","TaskCenterDisableValidator_1","swc-hpdi-opplugin", new Object[0]));
            }

            if ("D".equals(extendedDataEntity.getDataEntity().getString("taskexecutestatus"))) {
                addFatalErrorMessage(extendedDataEntity,ResManager.loadKDString("不允许废弃任务执行状态为执行成功的任务。","TaskCenterDisableValidator_2","swc-hpdi-opplugin", new Object[0]));
            }
            validateDependencyData(extendedDataEntity, dependencyMap);
        }

    }

    /**
     * 当前是否可以正常废弃
     */
    private void validateDependencyData(ExtendedDataEntity extendedDataEntity, Map<Long,DynamicObject> dependencyMap) {
        // An empty map means no task outside the batch was found, so nothing can depend on the
        // current one.
        if(dependencyMap == null || dependencyMap.isEmpty()){
            return;
        }
        DynamicObject dataEntity = extendedDataEntity.getDataEntity();
        // 当前需要废弃任务
        int executeSeq = dataEntity.getInt("executeseq");
        long msgId = dataEntity.getLong("orgmsgrecvcenter.id");
        // 依赖关系最大的任务
        DynamicObject maxSeqData = dependencyMap.get(msgId);
        // A center whose tasks are all in this batch has no entry and blocks nothing.
        if(maxSeqData == null){
            return;
        }
        int maxSeq = maxSeqData.getInt("executeseq");
        // 依赖最大的任务大于当前执行的事件，不允许废弃
        if(maxSeq > executeSeq){
            addErrorMessage(extendedDataEntity, ResManager.loadKDString("{0}: 协作任务“{1}”依赖当前协作任务，不允许废弃。","TaskCenterDisableValidator_4","swc-hpdi-opplugin",dataEntity.getString("number"),maxSeqData.getString("number")));
        }
    }

    /**
     * 获取废弃数据中，当前批量信息发送中心相关联的数据中最大的 执行顺序 即其他任务 所依赖集合中最大的数据
     */
    private Map<Long, DynamicObject> getMsgDependecyData(ExtendedDataEntity[] extendedDataEntities) {
        if(extendedDataEntities == null || extendedDataEntities.length ==0){
            return new HashMap<>(0);
        }
        // The helper is built from the entity type name of the first entity, so the batch is taken
        // to hold one entity type.
        TaskCenterDataHelper taskCenterDataHelper = new TaskCenterDataHelper(extendedDataEntities[0].getDataEntity().getDataEntityType().getName());
        List<Long> msgRecieveIds = new ArrayList<>(10);
        Map<Long,DynamicObject> result = new HashMap<>(16);
        Set<Long> disableIds = new HashSet<>(extendedDataEntities.length);
        for (int i=0;i < extendedDataEntities.length;i++) {
            ExtendedDataEntity extendedDataEntity = extendedDataEntities[i];
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            msgRecieveIds.add(dataEntity.getLong("orgmsgrecvcenter.id"));
            disableIds.add(extendedDataEntity.getDataEntity().getLong("id"));
        }
        if(msgRecieveIds.size() == 0){
            return result;
        }

        // The returned tasks are read for id, orgmsgrecvcenter.id and executeseq; null or empty
        // yields an empty map.
        DynamicObject[] taskCenters = taskCenterDataHelper.getTaskCenterByMsgReceiveIds(msgRecieveIds);
        if(taskCenters == null || taskCenters.length ==0){
            return result;
        }

        for (int i=0;i < taskCenters.length;i++) {
            DynamicObject taskCenter = taskCenters[i];
            long taskCenterId = taskCenter.getLong("id");
            // 过滤当前废弃的任务
            if(disableIds.contains(taskCenterId)){
                continue;
            }
            Long msgRecieveId = taskCenter.getLong("orgmsgrecvcenter.id");
            Integer executeSeq = taskCenter.getInt("executeseq");
            DynamicObject maxSeqObject = result.get(msgRecieveId);
            if(maxSeqObject == null){
                result.put(msgRecieveId,taskCenter);
            }else {
                int maxSeq = maxSeqObject.getInt("executeseq");
                // A strict comparison keeps the first task met when two share the highest
                // sequence.
                if(executeSeq > maxSeq){
                    result.put(msgRecieveId,taskCenter);
                }
            }
        }
        return result;
    }


}
