// Stand-in for the maker's rule-engine input of one collaboration action.
package kd.swc.hsbp.common.vo;

import java.util.ArrayList;
import java.util.List;

public class CollaActContext {

    private long ruleId;
    private long policyId;
    private long payRollActId;
    private String sceneNumber;
    private String sceneAppNumber;
    private long sceneId;
    private List<Long> policyIds = new ArrayList<>();

    public long getRuleId() {
        return ruleId;
    }

    public void setRuleId(long ruleId) {
        this.ruleId = ruleId;
    }

    public long getPolicyId() {
        return policyId;
    }

    public void setPolicyId(long policyId) {
        this.policyId = policyId;
    }

    public void setPayRollActId(long payRollActId) {
        this.payRollActId = payRollActId;
    }

    public String getSceneNumber() {
        return sceneNumber;
    }

    public void setSceneNumber(String sceneNumber) {
        this.sceneNumber = sceneNumber;
    }

    public String getSceneAppNumber() {
        return sceneAppNumber;
    }

    public void setSceneAppNumber(String sceneAppNumber) {
        this.sceneAppNumber = sceneAppNumber;
    }

    public void setSceneId(long sceneId) {
        this.sceneId = sceneId;
    }

    public List<Long> getPolicyIds() {
        return policyIds;
    }

    public void setPolicyIds(List<Long> policyIds) {
        this.policyIds = policyIds;
    }
}
