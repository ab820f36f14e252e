package kd.swc.hpdi.common.entity;

import kd.bos.db.DB;

/**
 * A field-rule policy as set up on a rule-design node: either an existing field rule is reused
 * (set type "exist") or a new policy is given, saved as a new field rule.
 */
public class HRPolicyEntityWrapper {

    private static final String SET_TYPE_EXIST = "exist";

    private String setType;

    private Long existFieldRuleId;

    private Long newFieldRuleId;

    private String nodeId;

    private HRPolicyEntity policy;

    public String getSetType() {
        return setType;
    }

    public void setSetType(String setType) {
        this.setType = setType;
    }

    public boolean isUseExist() {
        return SET_TYPE_EXIST.equals(setType);
    }

    public Long getExistFieldRuleId() {
        return existFieldRuleId;
    }

    public void setExistFieldRuleId(Long existFieldRuleId) {
        this.existFieldRuleId = existFieldRuleId;
    }

    /**
     * Id of the field rule saved for this policy; one is allocated on first read when none was
     * given, so the same id is seen before and after the save.
     */
    public Long getNewFieldRuleId() {
        if (newFieldRuleId == null) {
            newFieldRuleId = DB.genLongId("t_hpdi_fieldrule");
        }
        return newFieldRuleId;
    }

    public void setNewFieldRuleId(Long newFieldRuleId) {
        this.newFieldRuleId = newFieldRuleId;
    }

    public String getNodeId() {
        return nodeId;
    }

    public void setNodeId(String nodeId) {
        this.nodeId = nodeId;
    }

    public HRPolicyEntity getPolicy() {
        return policy;
    }

    public void setPolicy(HRPolicyEntity policy) {
        this.policy = policy;
    }
}
