/*
 * Plugs deletion into the shared task-rule base class: the ids it is handed go to
 * TaskRuleHelper.deleteHrPolicys, and that call's response is returned unchanged.
 */
package kd.swc.hpdi.opplugin.web.msgreceive;

import java.util.List;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.swc.hpdi.business.basedata.TaskRuleHelper;
import kd.swc.hpdi.common.entity.ResponseDTO;

/**
 * 任务规则单删除处理规则链接的策略
 *
 */
public class TaskRuleDeleteRuleEnginDataOp extends TaskRuleCommonRuleEnginDataOp{


    private static final Log LOGGER = LogFactory.getLog(TaskRuleDeleteRuleEnginDataOp.class);


    @Override
    public ResponseDTO<Boolean> handlerPolicyData(List<Long> ids) {
        return  TaskRuleHelper.deleteHrPolicys(ids) ;
    }


}
