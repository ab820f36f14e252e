/*
 * Deletes the policies of the records by passing the ids that FieldRuleCommonOp collects to the
 * helper's delete call.
 */
package kd.swc.hpdi.opplugin.web.cloudcolla.fieldrule;

import java.util.List;

import kd.swc.hpdi.business.cloudcolla.PayRollActGrpHelper;
import kd.swc.hpdi.common.entity.ResponseDTO;

/**
 * 字段取值规则删除操作
 */
public class FieldRuleDeleteOp extends FieldRuleCommonOp {
    @Override
    public ResponseDTO<Boolean> handlerPolicyData(List<Long> policyIds) {
        // 删除流程引擎
        return PayRollActGrpHelper.deleteHrPolicys(policyIds);
    }
}
