/*
 * Plugs enabling into the shared task-rule base class: the given ids go to
 * TaskRuleHelper.enableHrPolicys with a null second argument, and its response is returned
 * unchanged.
 */
package kd.swc.hpdi.opplugin.web.msgreceive;

import java.util.List;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.swc.hpdi.business.basedata.TaskRuleHelper;
import kd.swc.hpdi.common.entity.ResponseDTO;

/**
 * 任务规则单启用处理规则策略
 *
 */
public class TaskRuleEnableRuleEnginDataOp extends TaskRuleCommonRuleEnginDataOp{


    private static final Log LOGGER = LogFactory.getLog(TaskRuleEnableRuleEnginDataOp.class);


    @Override
    public ResponseDTO<Boolean> handlerPolicyData(List<Long> ids) {
        return  TaskRuleHelper.enableHrPolicys(ids,null)  ;
    }


}
