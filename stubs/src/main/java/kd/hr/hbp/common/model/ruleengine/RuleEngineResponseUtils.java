// Stand-in for the maker's converter of the raw rule-engine response into scene, policy and rule results.
package kd.hr.hbp.common.model.ruleengine;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class RuleEngineResponseUtils {

    @SuppressWarnings("unchecked")
    public static SceneResult transferToSceneResult(Map<String, Object> raw) {
        SceneResult scene = new SceneResult();
        if (raw == null) {
            scene.setResponseCode("500");
            scene.setErrorMsg("no response from the rule engine");
            return scene;
        }
        scene.setResponseCode(raw.get("responseCode") == null ? null : String.valueOf(raw.get("responseCode")));
        scene.setErrorMsg((String) raw.get("errorMsg"));
        List<PolicyResult> policies = new ArrayList<>();
        List<Map<String, Object>> rawPolicies = (List<Map<String, Object>>) raw.get("policyResults");
        for (Map<String, Object> rawPolicy : rawPolicies == null ? new ArrayList<Map<String, Object>>() : rawPolicies) {
            PolicyResult policy = new PolicyResult();
            policy.setPolicyId(toLong(rawPolicy.get("policyId")));
            policy.setPolicyNumber((String) rawPolicy.get("policyNumber"));
            List<RuleResult> rules = new ArrayList<>();
            List<Map<String, Object>> rawRules = (List<Map<String, Object>>) rawPolicy.get("ruleResults");
            for (Map<String, Object> rawRule : rawRules == null ? new ArrayList<Map<String, Object>>() : rawRules) {
                RuleResult rule = new RuleResult();
                rule.setRuleDesignId(toLong(rawRule.get("ruleDesignId")));
                rule.setRuleNumber((String) rawRule.get("ruleNumber"));
                Object matches = rawRule.get("matchResults");
                if (matches instanceof List) {
                    List<Map<String, Object>> list = (List<Map<String, Object>>) matches;
                    matches = list.isEmpty() ? null : list.get(0);
                }
                rule.setMatchResults((Map<String, Object>) matches);
                rules.add(rule);
            }
            policy.setRuleResults(rules);
            policies.add(policy);
        }
        scene.setPolicyResults(policies);
        return scene;
    }

    private static Long toLong(Object value) {
        return value == null ? null : Long.valueOf(String.valueOf(value));
    }
}
