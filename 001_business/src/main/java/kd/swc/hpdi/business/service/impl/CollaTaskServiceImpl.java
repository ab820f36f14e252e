/*
 * Builds a collaboration task through the shared builder and accepts it only when its entity type
 * is hpdi_collatask, compared ignoring case. It then copies the task arrangement and its version
 * from the input map onto the taskrule and taskrulev fields.
 */
package kd.swc.hpdi.business.service.impl;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.swc.hpdi.business.service.ICollaTaskService;

/**
 * <p>
 * 协作任务服务
 * </p>
 */
public class CollaTaskServiceImpl implements ICollaTaskService {

    CommonCollaTaskServiceImpl commonImpl = new CommonCollaTaskServiceImpl();

    @Override
    public DynamicObject createCollaTaskFromMap(Map<String, Object> fieldDataMap) {
        DynamicObject collaTask = commonImpl.createCollaTaskFromMap(fieldDataMap);
        // A null from the shared builder is handed straight back without the type check.
        if (collaTask == null) {
            return null;
        }
        String type = collaTask.getDynamicObjectType().getName();
        if (!"hpdi_collatask".equalsIgnoreCase(type)) {
            throw new KDBizException(
                ResManager.loadKDString("协作任务中心类型{0}与当前的系统参数不匹配，不能创建。", "CollaTaskServiceImpl_0",
                    "swc-hpdi-business", type));
        }
        DynamicObject taskArrange = (DynamicObject) fieldDataMap.get("taskArrange");
        DynamicObject taskArrangeV = (DynamicObject) fieldDataMap.get("taskArrangeV");
        collaTask.set("taskrule", taskArrange);
        collaTask.set("taskrulev", taskArrangeV);
        return collaTask;
    }
}
