/*
 * Creates a task-center collaboration record. The common implementation builds the base object
 * from the field map. This class then checks that the object's type is "hpdi_taskcenter" and
 * copies the task rule and rule version from "taskArrange" and "taskArrangeV" onto it. A null base
 * object is passed back as null.
 */
package kd.swc.hpdi.business.service.impl;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.swc.hpdi.business.service.ICollaTaskService;

public class TaskCenterServiceImpl implements ICollaTaskService {

    CommonCollaTaskServiceImpl commonImpl = new CommonCollaTaskServiceImpl();

    @Override
    public DynamicObject createCollaTaskFromMap(Map<String, Object> fieldDataMap) {
        DynamicObject taskCenter = commonImpl.createCollaTaskFromMap(fieldDataMap);
        // 如果返回的基类就是空的不需要继续处理
        if(taskCenter == null){
            return null;
        }

        String type = taskCenter.getDynamicObjectType().getName();
        // The type name is compared without regard to case. A mismatch throws KDBizException, so
        // no record of another type is returned.
        if (!"hpdi_taskcenter".equalsIgnoreCase(type)) {
            throw new KDBizException(
                    ResManager.loadKDString("协作任务中心类型与当前的系统参数不匹配，不能创建。", "TaskCenterServiceImpl_0", "swc-hpdi-business", new Object[]{"hpdi_taskcenter"}));
        }
        // The casts expect DynamicObject values under these keys. A missing key yields null, and
        // that null is passed to set as it is.
        DynamicObject taskRule = (DynamicObject)fieldDataMap.get("taskArrange");
        DynamicObject taskRuleV = (DynamicObject)fieldDataMap.get("taskArrangeV");
        // 设置任务规则及任务规则版本
        taskCenter.set("taskrule", taskRule);
        taskCenter.set("taskrulev", taskRuleV);
        return  taskCenter;
    }
}
