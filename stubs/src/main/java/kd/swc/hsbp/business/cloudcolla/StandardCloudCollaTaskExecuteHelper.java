// Stand-in for the maker's collaboration-rule executor: asks the rule-engine service for every action's policies and merges the raw answers.
package kd.swc.hsbp.business.cloudcolla;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.swc.hsbp.common.vo.CollaActContext;
import kd.swc.hsbp.common.vo.CollaRuleExecuteContext;

public class StandardCloudCollaTaskExecuteHelper {

    private final CollaRuleExecuteContext context;

    public StandardCloudCollaTaskExecuteHelper(CollaRuleExecuteContext context) {
        this.context = context;
    }

    /**
     * One engine call per action with the action's precondition policy (when it names a rule)
     * and its field-rule policies; the first answer other than "200" is returned as is.
     */
    @SuppressWarnings("unchecked")
    public Map<String, Object> callRuleEngineOriginal(CollaRuleExecuteContext ctx) {
        CollaRuleExecuteContext executeContext = ctx == null ? context : ctx;
        Map<String, Object> inputParams = inputParams(executeContext);
        Map<String, Map<String, Object>> policyResults = new LinkedHashMap<>(16);
        for (CollaActContext act : executeContext.getCollaActContext()) {
            Set<Long> policyIds = new LinkedHashSet<>();
            if (act.getRuleId() != 0L && act.getPolicyId() != 0L) {
                policyIds.add(act.getPolicyId());
            }
            if (act.getPolicyIds() != null) {
                policyIds.addAll(act.getPolicyIds());
            }
            if (policyIds.isEmpty()) {
                continue;
            }
            Map<String, Object> request = new HashMap<>(8);
            request.put("bizApp", act.getSceneAppNumber());
            request.put("sceneNumber", act.getSceneNumber());
            request.put("buNumber", executeContext.getOrgNumber());
            request.put("inputParams", inputParams);
            request.put("executePolicyIds", new ArrayList<>(policyIds));
            Map<String, Object> response = (Map<String, Object>) DispatchServiceHelper.invokeBizService("hrmp", "brm",
                "IBRMRuleService", "callRuleEngine", new Object[] {request});
            if (response == null || !"200".equals(String.valueOf(response.get("responseCode")))) {
                return response;
            }
            List<Map<String, Object>> results = (List<Map<String, Object>>) response.get("policyResults");
            if (results != null) {
                for (Map<String, Object> result : results) {
                    policyResults.putIfAbsent(String.valueOf(result.get("policyId")), result);
                }
            }
        }
        Map<String, Object> original = new HashMap<>(4);
        original.put("responseCode", "200");
        original.put("responseDesc", "success");
        original.put("errorMsg", null);
        original.put("policyResults", new ArrayList<>(policyResults.values()));
        return original;
    }

    /** The first row of each API's data (map rows flattened with "_" for "."), then the business values. */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> inputParams(CollaRuleExecuteContext ctx) {
        Map<String, Object> params = new HashMap<>(16);
        if (ctx.getConvertedApiDatas() != null) {
            for (Map.Entry<String, List<Object>> api : ctx.getConvertedApiDatas().entrySet()) {
                Object first = api.getValue() == null || api.getValue().isEmpty() ? null : api.getValue().get(0);
                if (first instanceof Map) {
                    ((Map<String, Object>) first).forEach((key, value) -> params.put(key.replace('.', '_'), value));
                } else if (first instanceof DynamicObject) {
                    params.put(((DynamicObject) first).getDataEntityType().getName(), first);
                } else {
                    params.put(api.getKey(), first);
                }
            }
        }
        params.put("orgId", ctx.getOrgId());
        params.put("effectTime", ctx.getEffectTime());
        params.put("flowType", ctx.getFlowType());
        if (ctx.getMsgEntity() != null) {
            ctx.getMsgEntity().forEach(params::putIfAbsent);
        }
        return params;
    }
}
