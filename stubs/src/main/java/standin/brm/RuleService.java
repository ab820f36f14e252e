// Stand-in for the rule-engine app's rule service: evaluates the stored policies' rule conditions against the input parameters.
package standin.brm;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

public class RuleService {

    /**
     * Runs the policies named in executePolicyIds, or else the enabled policies of the scene
     * sceneNumber. A policy answers its matching enabled rules in rule order, or its default
     * results when none matches and it returns defaults.
     */
    @SuppressWarnings("unchecked")
    public Map<String, Object> callRuleEngine(Map<String, Object> param) {
        Map<String, Object> inputs = (Map<String, Object>) param.getOrDefault("inputParams", Collections.emptyMap());
        List<Object> policyIds = (List<Object>) param.get("executePolicyIds");
        SWCDataServiceHelper helper = new SWCDataServiceHelper(PolicyService.POLICY);
        DynamicObject[] policies;
        if (policyIds != null && !policyIds.isEmpty()) {
            policies = helper.query(new QFilter[] {new QFilter("id", "in", policyIds)});
        } else {
            List<Long> scenes = new ArrayList<>();
            for (DynamicObject scene : new SWCDataServiceHelper("brm_scene").queryOriginalArray("id",
                new QFilter[] {new QFilter("number", "=", param.get("sceneNumber"))})) {
                scenes.add(scene.getLong("id"));
            }
            policies = helper.query(new QFilter[] {new QFilter("scene", "in", scenes)});
        }
        List<Map<String, Object>> policyResults = new ArrayList<>(policies.length);
        try {
            for (DynamicObject policy : policies) {
                if (!enabled(policy.get("enable"))) {
                    continue;
                }
                policyResults.add(runPolicy(policy, inputs));
            }
        } catch (RuntimeException e) {
            Map<String, Object> error = new HashMap<>(4);
            error.put("responseCode", "500");
            error.put("errorMsg", e.getMessage());
            return error;
        }
        Map<String, Object> response = new HashMap<>(4);
        response.put("responseCode", "200");
        response.put("responseDesc", "success");
        response.put("errorMsg", null);
        response.put("policyResults", policyResults);
        return response;
    }

    private Map<String, Object> runPolicy(DynamicObject policy, Map<String, Object> inputs) {
        List<DynamicObject> rules = new ArrayList<>(policy.getDynamicObjectCollection("entryrulelist"));
        rules.sort(Comparator.comparingInt(rule -> rule.getInt("ruleorder")));
        List<Map<String, Object>> ruleResults = new ArrayList<>();
        for (DynamicObject rule : rules) {
            if (rule.get("ruleenable") != null && !enabled(rule.get("ruleenable"))) {
                continue;
            }
            if (matches(rule.getString("filtercondition"), inputs)) {
                Map<String, Object> ruleResult = new HashMap<>(4);
                ruleResult.put("ruleDesignId", String.valueOf(rule.getLong("id")));
                ruleResult.put("ruleNumber", rule.getString("rulenumber"));
                ruleResult.put("matchResults", results(rule.getString("filterresult")));
                ruleResults.add(ruleResult);
            }
        }
        Map<String, Object> result = new HashMap<>(8);
        result.put("policyId", String.valueOf(policy.getLong("id")));
        result.put("policyNumber", policy.getString("number"));
        result.put("ruleResults", ruleResults);
        result.put("defaultResults", ruleResults.isEmpty() && policy.getBoolean("retrundefault")
            ? results(policy.getString("results")) : new ArrayList<>());
        return result;
    }

    /**
     * One map per result cell: param, value, fieldType and the cell's own param as key; a param
     * "entity.entity.field" also names entityType "entity" and field "entity.field".
     */
    private static List<Map<String, Object>> results(String json) {
        List<Map<String, Object>> results = new ArrayList<>();
        if (json == null || json.trim().isEmpty()) {
            return results;
        }
        JSONArray cells = JSON.parseObject(json).getJSONArray("resultList");
        for (int i = 0; cells != null && i < cells.size(); i++) {
            JSONObject cell = cells.getJSONObject(i);
            String param = cell.getString("param");
            Map<String, Object> result = new HashMap<>(8);
            result.put("param", param);
            result.put("value", cell.get("value"));
            result.put("fieldType", cell.getString("paramType"));
            result.put("field", param);
            String[] parts = param == null ? new String[0] : param.split("\\.");
            if (parts.length >= 3) {
                result.put("entityType", parts[0]);
                result.put("field", String.join(".", Arrays.copyOfRange(parts, 1, parts.length)));
            }
            if (param != null) {
                result.put(param, cell.get("value"));
            }
            results.add(result);
        }
        return results;
    }

    /** Conditions joined by the expression list's brackets and and/or; all of them when no list is given. */
    private static boolean matches(String json, Map<String, Object> inputs) {
        if (json == null || json.trim().isEmpty()) {
            return true;
        }
        JSONObject condition = JSON.parseObject(json);
        JSONArray conditions = condition.getJSONArray("conditionList");
        Map<String, Boolean> values = new HashMap<>(8);
        for (int i = 0; conditions != null && i < conditions.size(); i++) {
            JSONObject item = conditions.getJSONObject(i);
            values.put(item.getString("name"), test(resolve(inputs, item.getString("param")), item.getString("operators"),
                item.get("value")));
        }
        JSONArray express = condition.getJSONArray("conditionExpressList");
        if (express == null || express.isEmpty()) {
            return !values.containsValue(Boolean.FALSE);
        }
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < express.size(); i++) {
            JSONObject item = express.getJSONObject(i);
            text.append(nullToEmpty(item.getString("leftBracket")))
                .append(Boolean.TRUE.equals(values.get(item.getString("name"))) ? 'T' : 'F')
                .append(nullToEmpty(item.getString("rightBracket")));
            if (i < express.size() - 1) {
                String logical = nullToEmpty(item.getString("logical")).trim().toLowerCase();
                text.append(logical.equals("or") || logical.equals("||") ? '|' : '&');
            }
        }
        int[] pos = {0};
        return or(text.toString().replace(" ", ""), pos);
    }

    private static boolean or(String text, int[] pos) {
        boolean value = and(text, pos);
        while (pos[0] < text.length() && text.charAt(pos[0]) == '|') {
            pos[0]++;
            value = and(text, pos) | value;
        }
        return value;
    }

    private static boolean and(String text, int[] pos) {
        boolean value = atom(text, pos);
        while (pos[0] < text.length() && text.charAt(pos[0]) == '&') {
            pos[0]++;
            value = atom(text, pos) & value;
        }
        return value;
    }

    private static boolean atom(String text, int[] pos) {
        char c = text.charAt(pos[0]++);
        if (c == '(') {
            boolean value = or(text, pos);
            pos[0]++;
            return value;
        }
        return c == 'T';
    }

    /** The input under the param, under the param with "_" for ".", or reached through a map or record. */
    @SuppressWarnings("unchecked")
    private static Object resolve(Map<String, Object> inputs, String param) {
        if (param == null) {
            return null;
        }
        if (inputs.containsKey(param)) {
            return inputs.get(param);
        }
        if (inputs.containsKey(param.replace('.', '_'))) {
            return inputs.get(param.replace('.', '_'));
        }
        int dot = param.indexOf('.');
        if (dot < 0) {
            return null;
        }
        Object head = inputs.get(param.substring(0, dot));
        String rest = param.substring(dot + 1);
        if (head instanceof DynamicObject) {
            return ((DynamicObject) head).get(rest);
        }
        if (head instanceof Map) {
            return resolve((Map<String, Object>) head, rest);
        }
        return null;
    }

    private static boolean test(Object actual, String operator, Object expected) {
        String op = operator == null ? "==" : operator.trim().toLowerCase();
        switch (op) {
            case "is null":
                return isEmpty(actual);
            case "is not null":
                return !isEmpty(actual);
            case "in":
                return list(expected).stream().anyMatch(value -> compare(actual, value) == 0);
            case "not in":
                return list(expected).stream().noneMatch(value -> compare(actual, value) == 0);
            case "like":
                return actual != null && text(actual).contains(text(expected));
            case "not like":
                return actual == null || !text(actual).contains(text(expected));
            case "!=":
                return compare(actual, expected) != 0;
            case ">":
                return actual != null && compare(actual, expected) > 0;
            case ">=":
                return actual != null && compare(actual, expected) >= 0;
            case "<":
                return actual != null && compare(actual, expected) < 0;
            case "<=":
                return actual != null && compare(actual, expected) <= 0;
            default:
                return compare(actual, expected) == 0;
        }
    }

    private static List<Object> list(Object value) {
        if (value instanceof Collection) {
            return new ArrayList<>((Collection<?>) value);
        }
        return new ArrayList<>(Arrays.asList((Object[]) text(value).split(",")));
    }

    private static boolean isEmpty(Object value) {
        return value == null || text(value).isEmpty() || (value instanceof DynamicObject && ((DynamicObject) value).getLong("id") == 0L);
    }

    /** Numbers by value, dates by time, records by id, anything else by text. */
    private static int compare(Object actual, Object expected) {
        Object left = actual instanceof DynamicObject ? ((DynamicObject) actual).getPkValue() : actual;
        Object right = expected instanceof DynamicObject ? ((DynamicObject) expected).getPkValue() : expected;
        if (left == null || right == null) {
            return left == right ? 0 : (left == null ? -1 : 1);
        }
        if (left instanceof Date && right instanceof Date) {
            return ((Date) left).compareTo((Date) right);
        }
        if (left instanceof Date) {
            left = ((Date) left).getTime();
        }
        try {
            return new BigDecimal(text(left).trim()).compareTo(new BigDecimal(text(right).trim()));
        } catch (NumberFormatException e) {
            return text(left).compareTo(text(right));
        }
    }

    private static boolean enabled(Object value) {
        return value == null || Boolean.TRUE.equals(value) || "1".equals(String.valueOf(value))
            || "true".equalsIgnoreCase(String.valueOf(value));
    }

    private static String text(Object value) {
        return value == null ? "" : String.valueOf(value);
    }

    private static String nullToEmpty(String value) {
        return value == null ? "" : value;
    }
}
