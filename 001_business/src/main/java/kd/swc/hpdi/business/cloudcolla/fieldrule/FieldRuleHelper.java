/*
 * Turns a field-rule record into an HR policy, saves it through PayRollActGrpHelper and writes the
 * saved policy back onto the record. It also validates the rule, deletes a policy by id, and lists
 * enabled collaboration rules that reference a field rule. When saving, savePolicyEntity calls
 * fieldRuleDynToPolicyEntity, which checks the rule with isSetValidFieldRule and fills in the
 * enable flag and usable range from private helpers. Methods that report errors return a message
 * on failure. Save and delete return null on success, while the validation methods return an empty
 * string. The only shared state is the static logger.
 */
package kd.swc.hpdi.business.cloudcolla.fieldrule;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.util.OrgServiceUtil;
import kd.swc.hpdi.business.cloudcolla.PayRollActGrpHelper;
import kd.swc.hpdi.common.entity.HRPolicyEntity;
import kd.swc.hpdi.common.entity.HrRuleDesignEntity;
import kd.swc.hpdi.common.entity.HrUsableRangeEntity;
import kd.swc.hpdi.common.entity.ResponseDTO;

/**
 * 字段规则支持函数
 *
 */
public class FieldRuleHelper {
    private static final Log LOGGER = LogFactory.getLog(FieldRuleHelper.class);

    /**
     * 获取HR根组织
     */
    private static Long getHrRootId(Long defaultOrgId) {
        // The argument is not used, so every caller gets the HR root organisation whatever id it
        // passes.
        return OrgServiceUtil.getHRRootOrgId();
    }

    /**
     * 保存策略
     */
    public static String savePolicyEntity(DynamicObject fieldRuleDyn, String defaultValue, String operateKey) {
        try {
            // A null here means the rule has neither a valid default value nor any rule entries.
            HRPolicyEntity policyEntity = fieldRuleDynToPolicyEntity(fieldRuleDyn, defaultValue, operateKey);
            if (policyEntity == null) {
                LOGGER.error("FieldRuleHelper savePolicyEntity error: policyEntity is null.");
                return PayRollActGrpHelper.getDefaultErrorCode().getMessage();
            }
            // The entity is sent as a one-element batch, and the response map is read by policy
            // number to get the saved id.
            ResponseDTO<Map<String, Long>> response =
                PayRollActGrpHelper.batchInsertOrUpdateHrPolicy(Lists.newArrayList(policyEntity));
            if (response == null) {
                LOGGER.error("FieldRuleHelper savePolicyEntity error: response is null.");
                return PayRollActGrpHelper.getDefaultErrorCode().getMessage();
            }
            if (!response.isSuccess()) {
                LOGGER.error("FieldRuleHelper savePolicyEntity error response is fail: {}", response.getErrorMsg());
                return PayRollActGrpHelper.getDefaultErrorCode().getMessage();
            }
            Map<String, Long> result = response.getResult();
            if (CollectionUtils.isEmpty(result)) {
                LOGGER.error("FieldRuleHelper savePolicyEntity error: result is null ");
                return PayRollActGrpHelper.getDefaultErrorCode().getMessage();
            }
            HRBaseServiceHelper hrServiceHelper = new HRBaseServiceHelper("brm_policy_edit");
            // The map key is the number set on the entity: either the newly generated number or
            // the existing policy's number.
            DynamicObject policyDyn = hrServiceHelper.loadSingle(result.get(policyEntity.getNumber()));
            if (policyDyn == null) {
                LOGGER.error("FieldRuleHelper savePolicyEntity error: policyDyn is null ");
                return PayRollActGrpHelper.getDefaultErrorCode().getMessage();
            }
            // Only the in-memory record is updated, so the caller must still persist fieldRuleDyn
            // to keep the link.
            fieldRuleDyn.set("policy", policyDyn);
        } catch (Exception e) {
            LOGGER.error("FieldRuleHelper savePolicyEntity error:", e);
            return PayRollActGrpHelper.getDefaultErrorCode().getMessage();
        }
        // Reaching here means success and returns null. Every failure path above logs and returns
        // the default error message instead.
        return null;
    }

    /**
     * 判断是否设置了字段规则，字段规则是否有效
     */
    public static boolean isSetValidFieldRule(DynamicObject fieldRuleDyn, String defaultValue) {
        if (fieldRuleDyn == null) {
            return false;
        }
        DynamicObjectCollection ruleList = fieldRuleDyn.getDynamicObjectCollection("entryrulelist");
        // The rule counts as set when the default value passes validResultValues or the entry list
        // is non-empty. For example, a blank default with two entries still returns true.
        if (!PayRollActGrpHelper.validResultValues(defaultValue) && CollectionUtils.isEmpty(ruleList)) {
            return false;
        }
        return true;
    }

    /**
     * 判断是否设置了判断条件
     */
    public static boolean isEditPolicyRule(DynamicObject fieldRuleDyn) {
        if (fieldRuleDyn == null) {
            return false;
        }
        DynamicObjectCollection ruleList = fieldRuleDyn.getDynamicObjectCollection("entryrulelist");
        // Unlike isSetValidFieldRule, this tests the "retrundefault" flag, not whether a default
        // value is valid.
        if (!fieldRuleDyn.getBoolean("retrundefault") && CollectionUtils.isEmpty(ruleList)) {
            return false;
        }
        return true;
    }

    /**
     * 字段规则是否关键属性必填
     */
    public static boolean isCanEditFieldRule(DynamicObject fieldRuleDyn) {
        if (fieldRuleDyn == null) {
            return false;
        }
        String fieldKey = fieldRuleDyn.getString("fieldkey");
        String fieldName = fieldRuleDyn.getString("showfieldname");
        DynamicObject sceneDyn = fieldRuleDyn.getDynamicObject("scene");
        // The field key, the display field name and the scene must all be present, or editing is
        // refused.
        if (StringUtils.isEmpty(fieldKey) || StringUtils.isEmpty(fieldName) || sceneDyn == null) {
            return false;
        }
        return true;
    }

    /**
     * 将字段规则转成策略实体
     */
    public static HRPolicyEntity fieldRuleDynToPolicyEntity(DynamicObject fieldRuleDyn, String defaultValue,
        String operateKey) {
        if (!isSetValidFieldRule(fieldRuleDyn, defaultValue)) {
            return null;
        }
        Long createOrgId = fieldRuleDyn.getLong("createorg.id");
        Long policyId = fieldRuleDyn.getLong("policy.id");
        // 是否新增策略
        Boolean isNew = Boolean.TRUE;
        Boolean enable = getEnable(operateKey);
        Long fieldRuleId = fieldRuleDyn.getLong("id");
        HRPolicyEntity policy = new HRPolicyEntity();
        // A missing or zero id on either the field rule or its linked policy creates a new policy.
        // The name is rule name, field name and the generated number without its first four
        // characters, joined by hyphens. For example, rule "A" and field "B" give "A-B-" followed
        // by the number's tail.
        if (fieldRuleId == null || fieldRuleId == 0 || policyId == null || policyId == 0) {
            String policyNumber = PayRollActGrpHelper.newPolicyNumber();
            StringBuilder builder = new StringBuilder();
            builder = builder.append(fieldRuleDyn.getString("name")).append('-').append(fieldRuleDyn.getString("showfieldname"))
                .append('-').append(policyNumber.substring(4));
            policy.setName(builder.toString());
            policy.setNumber(policyNumber);
        } else {
            // For an existing policy the id, name and number are kept, so the save updates that
            // policy rather than creating another.
            isNew = Boolean.FALSE;
            policy.setId(policyId);
            policy.setName(fieldRuleDyn.getString("policy.name"));
            policy.setNumber(fieldRuleDyn.getString("policy.number"));
        }
        // 是否默认
        boolean returnDefault = fieldRuleDyn.getBoolean("retrundefault");
        // 如果是默认，设置默认结果
        if (returnDefault) {
            // Results are only filled when the default flag is on. Otherwise the policy carries no
            // default result.
            policy.setResults((defaultValue));
        }
        policy.setIsDefaultResult(returnDefault);
        // 场景
        policy.setScene(fieldRuleDyn.getLong("scene.id"));
        // 应用id
        policy.setBizAppId(fieldRuleDyn.getString("scene.bizappid.id"));
        // 创建业务单元
        policy.setCreateBu(createOrgId);
        // With first-match mode the rule order matters, and that order is taken from the entry
        // order below.
        policy.setPolicyMode("FirstMatch");
        policy.setEnable(enable);
        // This is null when the creating organisation is missing or zero.
        policy.setEntryBuList(getHrUsableRangeEntityList(createOrgId));
        DynamicObjectCollection ruleList = fieldRuleDyn.getDynamicObjectCollection("entryrulelist");
        // The list is attached before it is filled, so a rule with no entries still sends an empty
        // list rather than null.
        List<HrRuleDesignEntity> hrRuleList = Lists.newArrayListWithCapacity(10);
        policy.setEntryRuleList(hrRuleList);
        if (!CollectionUtils.isEmpty(ruleList)) {
            for (int i = 0; i < ruleList.size(); i++) {
                DynamicObject ruleEntry = ruleList.get(i);
                HrRuleDesignEntity hrRule = new HrRuleDesignEntity();
                if (!isNew) {
                    // Entry ids are only passed when updating an existing policy. New policies get
                    // entries without ids.
                    hrRule.setId(ruleEntry.getLong("id"));
                }
                hrRule.setFilterCondition(ruleEntry.getString("filtercondition"));
                hrRule.setFilterResult(ruleEntry.getString("filterresult"));
                hrRule.setRuleName(ruleEntry.getString("rulename"));
                hrRule.setRuleNumber(ruleEntry.getString("rulenumber"));
                // Order is 1-based by position, so the first entry in the collection is matched
                // first.
                hrRule.setRuleOrder(i + 1);
                hrRule.setRuleEnable(enable);
                hrRuleList.add(hrRule);
            }
        }
        return policy;
    }

    private static boolean getEnable(String operateKey) {
        // Only "audit" enables the policy and its rules. Any other key saves them disabled, and a
        // null key throws NullPointerException from the string switch.
        switch (operateKey) {
            case "audit":
                return true;
            default:
                return false;
        }
    }

    private static List<HrUsableRangeEntity> getHrUsableRangeEntityList(Long createOrgId) {
        if (createOrgId == null || createOrgId == 0) {
            return null;
        }
        List<HrUsableRangeEntity> entryBuList = new ArrayList<>(10);
        HrUsableRangeEntity hrUsableRangeDTO = new HrUsableRangeEntity();
        // The range is the HR root organisation with its subordinates, not the creating
        // organisation itself.
        hrUsableRangeDTO.setEntityBu(getHrRootId(createOrgId));
        hrUsableRangeDTO.setIsContainsSub(Boolean.TRUE);
        entryBuList.add(hrUsableRangeDTO);
        return entryBuList;
    }

    /**
     * Returns an empty string when valid, or a localised message for the first check that fails.
     */
    public static String validPolicyEntity(DynamicObject fieldRuleDyn, String defaultValue) {
        if (fieldRuleDyn == null) {
            return ResManager.loadKDString("请填写字段规则。", "FieldRuleHelper_1", "swc-hpdi-business");
        }
        DynamicObject policyDyn = fieldRuleDyn.getDynamicObject("policy");
        // The code-rule check only runs when no policy is linked yet, because only a new policy
        // needs a number generated.
        if (policyDyn == null) {
            CodeRuleInfo codeRule =
                CodeRuleServiceHelper.getCodeRule("hpdi_policyconfig", new HRBaseServiceHelper("hpdi_policyconfig").generateEmptyDynamicObject(), null);
            if (codeRule == null) {
                return ResManager.loadKDString("策略配置无可用的编码规则，请检查“编码规则配置”。", "FieldRuleHelper_0", "swc-hpdi-business");
            }
        }
        if (!isSetValidFieldRule(fieldRuleDyn, defaultValue)) {
            return ResManager.loadKDString("请填写字段规则。", "FieldRuleHelper_1", "swc-hpdi-business");
        }
        // When the default flag is on, the default value itself must pass validResultValues, even
        // if rule entries exist.
        if (fieldRuleDyn.getBoolean("retrundefault") && !PayRollActGrpHelper.validResultValues(defaultValue)) {
            return ResManager.loadKDString("“默认结果”打开后，需要设置默认结果值，请填写后再试。", "FieldRuleHelper_2", "swc-hpdi-business");
        }
        return "";
    }

    public static String deletePolicy(Long policyId) {
        try {
            // 为空或者0，直接等于删除成功
            if (policyId == null || policyId == 0) {
                return null;
            }
            // The id is sent as a one-element list. Both a null response and an unsuccessful one
            // map to the default error message.
            ResponseDTO<Boolean> response = PayRollActGrpHelper.deleteHrPolicys(Lists.newArrayList(policyId));
            if (response == null) {
                LOGGER.error("FieldRuleHelper deletePolicy error: response is null, policyId = {}", policyId);
                return PayRollActGrpHelper.getDefaultErrorCode().getMessage();
            }
            if (response.isSuccess()) {
                return null;
            }
            LOGGER.error("FieldRuleHelper deletePolicy error: policyId = {} , {}", policyId, response.getErrorMsg());
            return PayRollActGrpHelper.getDefaultErrorCode().getMessage();
        } catch (Exception e) {
            // The exception is given as the last argument after the placeholders so it is logged
            // with the policy id.
            LOGGER.error("FieldRuleHelper deletePolicy error: policyId = {} , {}", policyId, e);
            return PayRollActGrpHelper.getDefaultErrorCode().getMessage();
        }
    }

    public static String validCiteInfo(DynamicObject fieldRuleDyn) {
        // An id of 0 means the field rule has not been saved, so no collaboration rule can
        // reference it.
        long fieldRuleId = fieldRuleDyn.getLong("id");
        if (fieldRuleId == 0) {
            return "";
        }
        // 协作规则实体编码
        Set<String> entityCodes = Sets.newHashSet("hpdi_collarulesal", "hpdi_collarulecdm", "hpdi_collaruletax", "hpdi_collarulecsi");
        Set<String> collaRuleNumbers = Sets.newHashSetWithExpectedSize(16);
        // Each of the four collaboration-rule entities is queried separately. The set removes
        // duplicate numbers, and its hash order decides the order of numbers in the message.
        for (String entityCode : entityCodes) {
            DynamicObject[] query = queryCollaRule(entityCode, fieldRuleId);
            if (query == null || query.length == 0) {
                continue;
            }
            Arrays.stream(query).forEach(obj -> collaRuleNumbers.add(obj.getString("number")));
        }
        if (CollectionUtils.isEmpty(collaRuleNumbers)) {
            return "";
        }
        StringBuilder stringBuilder = new StringBuilder();
        for (String ruleNumber : collaRuleNumbers) {
            // Each number is wrapped in Chinese quotation marks and followed by an enumeration
            // comma. For example, R1 and R2 give “R1”、“R2”、 before the last character is cut.
            stringBuilder = stringBuilder.append('“').append(ruleNumber).append('”').append('、');
        }
        String msg = ResManager.loadKDString("修改字段规则后，将影响引用该数据的协作规则（%s）,是否继续？", "FieldRuleHelper_3",
            "swc-hpdi-business");
        // The substring removes the trailing enumeration comma before the list is placed into the
        // localised prompt.
        return String.format(Locale.ROOT, msg, stringBuilder.substring(0, stringBuilder.length() - 1));
    }

    private static DynamicObject[] queryCollaRule(String entityCode, long fieldRuleId) {
        // This matches rules whose nested field-rule sub-entry points at this field rule, and only
        // those whose enable field is "1".
        QFilter filter = new QFilter("entryentity.fieldrulesubentryentity.frfieldrule.id", "=", fieldRuleId);
        filter.and("enable", "=", "1");
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(entityCode);
        // Only the number field is loaded, because validCiteInfo needs nothing else from each
        // match.
        return serviceHelper.query("number", new QFilter[] {filter});
    }
}
