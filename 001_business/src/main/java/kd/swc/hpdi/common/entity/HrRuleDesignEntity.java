/*
 * Plain mutable bean whose annotated fields are written under lower-case keys and accepted on
 * input under either the lower-case or the camel-case key, so stored JSON in either style parses
 * into the same object.
 */
package kd.swc.hpdi.common.entity;

import com.alibaba.fastjson.annotation.JSONField;

/**
 * One rule of a rule-engine policy. It is sent to the policy service as a map with lower-case keys
 * and parsed back from stored rule JSON.
 */
public class HrRuleDesignEntity {

    /**
     * Has no annotation, so its key is id for both writing and reading.
     */
    private Long id;

    @JSONField(name = "rulenumber", alternateNames = {"ruleNumber"})
    private String ruleNumber;

    @JSONField(name = "rulename", alternateNames = {"ruleName"})
    private String ruleName;

    /**
     * Condition and result are kept as opaque text; nothing here parses or checks them.
     */
    @JSONField(name = "filtercondition", alternateNames = {"filterCondition"})
    private String filterCondition;

    @JSONField(name = "filterresult", alternateNames = {"filterResult"})
    private String filterResult;

    /**
     * Boxed, so a rule whose JSON has no order stays null rather than becoming 0; sorting or
     * comparing by it must handle null.
     */
    @JSONField(name = "ruleorder", alternateNames = {"ruleOrder"})
    private Integer ruleOrder;

    /**
     * Also boxed: null means the JSON gave no value, which is different from false.
     */
    @JSONField(name = "ruleenable", alternateNames = {"ruleEnable"})
    private Boolean ruleEnable;

    /**
     * Free text; no set of allowed statuses is enforced here.
     */
    @JSONField(name = "modifystatus", alternateNames = {"modifyStatus"})
    private String modifyStatus;

    @JSONField(name = "sceneid", alternateNames = {"sceneId"})
    private Long sceneId;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getRuleNumber() {
        return ruleNumber;
    }

    public void setRuleNumber(String ruleNumber) {
        this.ruleNumber = ruleNumber;
    }

    public String getRuleName() {
        return ruleName;
    }

    public void setRuleName(String ruleName) {
        this.ruleName = ruleName;
    }

    public String getFilterCondition() {
        return filterCondition;
    }

    public void setFilterCondition(String filterCondition) {
        this.filterCondition = filterCondition;
    }

    public String getFilterResult() {
        return filterResult;
    }

    public void setFilterResult(String filterResult) {
        this.filterResult = filterResult;
    }

    public Integer getRuleOrder() {
        return ruleOrder;
    }

    public void setRuleOrder(Integer ruleOrder) {
        this.ruleOrder = ruleOrder;
    }

    public Boolean getRuleEnable() {
        return ruleEnable;
    }

    public void setRuleEnable(Boolean ruleEnable) {
        this.ruleEnable = ruleEnable;
    }

    public String getModifyStatus() {
        return modifyStatus;
    }

    public void setModifyStatus(String modifyStatus) {
        this.modifyStatus = modifyStatus;
    }

    public Long getSceneId() {
        return sceneId;
    }

    public void setSceneId(Long sceneId) {
        this.sceneId = sceneId;
    }
}
