/*
 * Plugs disabling into the shared task-rule base class: the given ids go to
 * TaskRuleHelper.disableHrPolicys with a null second argument, and its response is returned as is.
 */
package kd.swc.hpdi.opplugin.web.msgreceive;

import java.util.List;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.swc.hpdi.business.basedata.TaskRuleHelper;
import kd.swc.hpdi.common.entity.ResponseDTO;

/**
 * 任务规则单停用处理规则链接的策略
 *
 */
public class TaskRuleDisableRuleEnginDataOp extends TaskRuleCommonRuleEnginDataOp{


    private static final Log LOGGER = LogFactory.getLog(TaskRuleDisableRuleEnginDataOp.class);


    @Override
    ResponseDTO<Boolean> handlerPolicyData(List<Long> ids) {
        return  TaskRuleHelper.disableHrPolicys(ids,null)  ;
    }


}
