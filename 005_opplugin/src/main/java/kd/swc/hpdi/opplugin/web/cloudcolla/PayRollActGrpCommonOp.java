/*
 * Base for operations on payroll accounting groups that collects policy and field-rule ids from
 * the operation's entities and hands them to two subclass hooks. onPreparePropertys loads the
 * header policy, the field rule and that rule's policy so they can be read later.
 * beginOperationTransaction calls getAllPolicyIds, which reads each entity's header policy and
 * each entry's field-rule subentries. It then passes the header and rule policy ids to
 * handlerPolicyData and, if any exist, the field-rule ids to handlerFieldRuleData. A failed policy
 * response throws and stops the operation before the field-rule step.
 */
package kd.swc.hpdi.opplugin.web.cloudcolla;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.swc.hpdi.business.cloudcolla.PayRollActGrpHelper;
import kd.swc.hpdi.common.constants.PayRollActGrpConstants;
import kd.swc.hpdi.common.entity.ResponseDTO;

/**
 * @Title: 薪酬核算组业务操作
 */
public abstract class PayRollActGrpCommonOp extends AbstractOperationServicePlugIn implements PayRollActGrpConstants {

    private static final Log LOGGER = LogFactory.getLog(PayRollActGrpCommonOp.class);

    /**
     * These three constants are the keys of the map built by getAllPolicyIds, holding rule policy
     * ids, field-rule ids and header policy ids.
     */
    public static final String POLICY_ID_LIST = "policyIdList";

    public static final String FIELD_RULE_ID_LIST = "fieldRuleIdList";

    public static final String EXE_PRE_POLICY_ID_LIST = "exePrePolicyIdList";

    /**
     * Called when at least one policy id was found. A response that is not
     * successful makes the operation fail with a business exception.
     */
    public abstract ResponseDTO<Boolean> handlerPolicyData(List<Long> exePrePolicyIdList, List<Long> policyIds);

    /**
     * Called after the policy step, and only with a non-empty list of field-rule ids.
     */
    public abstract ResponseDTO<Boolean> handlerFieldRuleData(List<Long> ids);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        e.getFieldKeys().add("policy");
        e.getFieldKeys().add("frfieldrule");
        // The dotted key loads the rule's policy reference so getAllSubPolicy can read
        // frfieldrule.policy.id.
        e.getFieldKeys().add("frfieldrule.policy.id");
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        DynamicObject[] datas = e.getDataEntities();
        // With no entities there are no ids to collect, so neither hook runs.
        if (datas == null || datas.length < 1) {
            return;
        }

        //获取所有的policy
        Map<String, List<Long>> allIdMap = getAllPolicyIds(datas);
        List<Long> policyIds = allIdMap.get(POLICY_ID_LIST);
        List<Long> exePrePolicyIdList = allIdMap.get(EXE_PRE_POLICY_ID_LIST);
        // 调用policy的接口
        if (!CollectionUtils.isEmpty(policyIds) || !CollectionUtils.isEmpty(exePrePolicyIdList)) {
            ResponseDTO<Boolean> policyResponse = handlerPolicyData(exePrePolicyIdList, policyIds);
            if (!policyResponse.isSuccess()) {
                LOGGER.error("[colla] call PayRollActGrp Op error :{}", policyResponse.getErrorMsg());
                // Throwing here aborts the operation, and the field-rule step below is not
                // reached.
                throw new KDBizException(PayRollActGrpHelper.getDefaultErrorCode());
            }
        }
        List<Long> fieldRuleIds = allIdMap.get(FIELD_RULE_ID_LIST);
        // This step is reached only when the policy step succeeded or was skipped.
        if (!CollectionUtils.isEmpty(fieldRuleIds)) {
            handlerFieldRuleData(fieldRuleIds);
        }


    }

    /**
     * 获取单据中的执行预处理策略policy id、细则id及细则关联的policy id
     */
    public static Map<String, List<Long>> getAllPolicyIds(DynamicObject[] payRollActGrpObject) {
        Map<String, List<Long>> resultMap = new HashMap<>(16);
        // All three lists are created before the loop, so callers get empty lists rather than null
        // when nothing is found.
        List<Long> exePrePolicyIdList = resultMap.computeIfAbsent(EXE_PRE_POLICY_ID_LIST, item -> new ArrayList<>(10));
        resultMap.computeIfAbsent(POLICY_ID_LIST, item -> new ArrayList<>(10));
        resultMap.computeIfAbsent(FIELD_RULE_ID_LIST, item -> new ArrayList<>(10));
        for (DynamicObject tempPayRollActGrp : payRollActGrpObject) {
            // A value of 0 means no policy is set and is skipped. Duplicates are kept: two groups
            // sharing policy 7 give [7, 7].
            long exePrePolicyId = tempPayRollActGrp.getLong("policy.id");
            if (exePrePolicyId != 0) {
                exePrePolicyIdList.add(exePrePolicyId);
            }
            DynamicObjectCollection entryEntity = tempPayRollActGrp.getDynamicObjectCollection("entryentity");
            if (!CollectionUtils.isEmpty(entryEntity)) {
                // Each entity's entry ids are gathered separately and appended, so the lists keep
                // the order of the entities.
                Map<String, List<Long>> allSubMap = getAllSubPolicy(entryEntity);
                resultMap.get(POLICY_ID_LIST).addAll(allSubMap.get(POLICY_ID_LIST));
                resultMap.get(FIELD_RULE_ID_LIST).addAll(allSubMap.get(FIELD_RULE_ID_LIST));
            }
        }
        return resultMap;
    }

    /**
     * 获取分录中细则的id及细则关联的policy id
     */
    private static Map<String, List<Long>> getAllSubPolicy(DynamicObjectCollection entryEntity) {
        // Only the rule policy and field-rule keys are filled here. Header policies are handled by
        // the caller.
        Map<String, List<Long>> resultMap = new HashMap<>(16);
        List<Long> policyIdList = resultMap.computeIfAbsent(POLICY_ID_LIST, item -> new ArrayList<>(10));
        List<Long> fieldRuleIdList = resultMap.computeIfAbsent(FIELD_RULE_ID_LIST, item -> new ArrayList<>(10));
        for (DynamicObject entry : entryEntity) {
            DynamicObjectCollection fieldRuleEntry = entry.getDynamicObjectCollection("fieldrulesubentryentity");
            // Entries without field-rule subentries add nothing.
            if (CollectionUtils.isEmpty(fieldRuleEntry)) {
                continue;
            }
            for (DynamicObject fieldRuleData : fieldRuleEntry) {
                long fieldRuleId = fieldRuleData.getLong("frfieldrule.id");
                if (fieldRuleId != 0) {
                    fieldRuleIdList.add(fieldRuleId);
                }
                // This check is independent of the rule id check, so a rule without a policy adds
                // only its own id.
                long policyId = fieldRuleData.getLong("frfieldrule.policy.id");
                if (policyId != 0) {
                    policyIdList.add(policyId);
                }
            }
        }
        return resultMap;
    }
}
