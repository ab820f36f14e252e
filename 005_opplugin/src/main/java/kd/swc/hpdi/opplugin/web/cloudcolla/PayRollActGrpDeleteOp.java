/*
 * Delete step that passes only the header policy ids to deleteHrPolicys, ignoring rule policies.
 * The field-rule hook returns a "200" response without changing any data.
 */
package kd.swc.hpdi.opplugin.web.cloudcolla;

import java.util.List;

import kd.swc.hpdi.business.cloudcolla.PayRollActGrpHelper;
import kd.swc.hpdi.common.entity.ResponseDTO;

/**
 * 薪酬核算组删除
 */
public class PayRollActGrpDeleteOp extends PayRollActGrpCommonOp {
    @Override
    public ResponseDTO<Boolean> handlerPolicyData(List<Long> exePrePolicyIdList, List<Long> policyIds) {
        return PayRollActGrpHelper.deleteHrPolicys(exePrePolicyIdList);
    }

    @Override
    public ResponseDTO<Boolean> handlerFieldRuleData(List<Long> ids) {
        return new ResponseDTO<>("200", null, null);
    }
}
