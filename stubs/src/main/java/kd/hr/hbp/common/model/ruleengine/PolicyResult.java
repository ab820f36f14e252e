// Stand-in for the maker's rule-engine result of one policy.
package kd.hr.hbp.common.model.ruleengine;

import java.util.List;

public class PolicyResult {

    private Long policyId;
    private String policyNumber;
    private List<RuleResult> ruleResults;

    public Long getPolicyId() {
        return policyId;
    }

    public void setPolicyId(Long policyId) {
        this.policyId = policyId;
    }

    public String getPolicyNumber() {
        return policyNumber;
    }

    public void setPolicyNumber(String policyNumber) {
        this.policyNumber = policyNumber;
    }

    public List<RuleResult> getRuleResults() {
        return ruleResults;
    }

    public void setRuleResults(List<RuleResult> ruleResults) {
        this.ruleResults = ruleResults;
    }
}
