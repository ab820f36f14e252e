// Stand-in for the maker's rule-engine result of one matched rule.
package kd.hr.hbp.common.model.ruleengine;

import java.util.Map;

public class RuleResult {

    private Long ruleDesignId;
    private String ruleNumber;
    private Map<String, Object> matchResults;

    public Long getRuleDesignId() {
        return ruleDesignId;
    }

    public void setRuleDesignId(Long ruleDesignId) {
        this.ruleDesignId = ruleDesignId;
    }

    public String getRuleNumber() {
        return ruleNumber;
    }

    public void setRuleNumber(String ruleNumber) {
        this.ruleNumber = ruleNumber;
    }

    public Map<String, Object> getMatchResults() {
        return matchResults;
    }

    public void setMatchResults(Map<String, Object> matchResults) {
        this.matchResults = matchResults;
    }
}
