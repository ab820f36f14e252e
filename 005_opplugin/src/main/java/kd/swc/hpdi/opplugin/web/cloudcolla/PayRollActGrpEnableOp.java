/*
 * Enable step that turns on header and field-rule policies together through enableHrPolicys. It
 * then sets each listed field rule to status C and enable 1, saving only when a rule was not
 * already in that state.
 */
package kd.swc.hpdi.opplugin.web.cloudcolla;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.swc.hpdi.business.cloudcolla.PayRollActGrpHelper;
import kd.swc.hpdi.common.entity.ResponseDTO;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 薪酬核算组启用
 */
public class PayRollActGrpEnableOp extends PayRollActGrpCommonOp{

    @Override
    public ResponseDTO<Boolean> handlerPolicyData(List<Long> exePrePolicyIdList, List<Long> policyIds) {
        // Header ids come first, then rule policy ids. For example, [3] and [5, 3] give [3, 5, 3],
        // with duplicates kept.
        List<Long> param = new ArrayList<>(10);
        if (!CollectionUtils.isEmpty(exePrePolicyIdList)) {
            param.addAll(exePrePolicyIdList);
        }
        if (!CollectionUtils.isEmpty(policyIds)) {
            param.addAll(policyIds);
        }
        // When both lists are empty the helper is not called, and a "200" response is returned.
        if (CollectionUtils.isEmpty(param)){
            return new ResponseDTO<>("200", null, null);
        }
        return PayRollActGrpHelper.enableHrPolicys(param, null);
    }

    /**
     * 直接更新细则的状态和启用标识后保存
     */
    @Override
    public ResponseDTO<Boolean> handlerFieldRuleData(List<Long> ids) {
        if (CollectionUtils.isEmpty(ids)) {
            return new ResponseDTO<>("200", null, null);
        }
        SWCDataServiceHelper fieldRule = new SWCDataServiceHelper("hpdi_fieldrule");
        // Only the state fields and the modifier fields are loaded, since those are the ones
        // changed below.
        DynamicObject[] query = fieldRule.query("id,status,enable,modifier,modifytime",
            new QFilter[] {new QFilter("id", "in", ids)});
        if (query == null || query.length == 0) {
            return new ResponseDTO<>("200", null, null);
        }
        List<DynamicObject> saveList = new ArrayList<>(10);
        for (DynamicObject dynamicObject : query) {
            String status = dynamicObject.getString("status");
            String enable = dynamicObject.getString("enable");
            // A rule already at status C with enable 1 is left unchanged. The status comparison
            // ignores case.
            if ("C".equalsIgnoreCase(status) && "1".equals(enable)) {
                continue;
            }
            dynamicObject.set("status", "C");
            dynamicObject.set("enable", "1");
            // The modifier is the current request's user, and the modify time is the time this
            // step runs.
            dynamicObject.set("modifier", RequestContext.get().getCurrUserId());
            dynamicObject.set("modifytime", new Date());
            saveList.add(dynamicObject);
        }

        // Nothing is written when every rule was already enabled.
        if (!CollectionUtils.isEmpty(saveList)) {
            fieldRule.save(query);
        }

        return new ResponseDTO<>("200", null, null);
    }
}
