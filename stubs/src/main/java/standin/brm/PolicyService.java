// Stand-in for the rule-engine app's policy service: keeps the policies it is given in brm_policy_edit (rules in entryrulelist, ranges in entrybulist).
package standin.brm;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

public class PolicyService {

    public static final String POLICY = "brm_policy_edit";

    private final SWCDataServiceHelper policies = new SWCDataServiceHelper(POLICY);

    public synchronized Map<String, Object> batchAddPolicy(List<Map<String, Object>> policyMaps) {
        List<DynamicObject> toSave = new ArrayList<>(policyMaps.size());
        for (Map<String, Object> map : policyMaps) {
            if (policies.isExists(new QFilter[] {new QFilter("number", "=", map.get("number"))})) {
                return fail("policy number " + map.get("number") + " already exists");
            }
            DynamicObject policy = policies.generateEmptyDynamicObject();
            if (id(map.get("id")) != 0L) {
                policy.set("id", id(map.get("id")));
            }
            fill(policy, map);
            toSave.add(policy);
        }
        policies.save(toSave.toArray(new DynamicObject[0]));
        return success(toSave);
    }

    public synchronized Map<String, Object> batchModifyPolicy(List<Map<String, Object>> policyMaps) {
        List<DynamicObject> toSave = new ArrayList<>(policyMaps.size());
        for (Map<String, Object> map : policyMaps) {
            DynamicObject policy = policies.queryOne(map.get("id"));
            if (policy == null) {
                return fail("policy " + map.get("id") + " not found");
            }
            fill(policy, map);
            toSave.add(policy);
        }
        policies.save(toSave.toArray(new DynamicObject[0]));
        return success(toSave);
    }

    /** The number of policies deleted. */
    public synchronized Integer deletePolicy(List<Long> ids) {
        if (ids == null || ids.isEmpty()) {
            return 0;
        }
        QFilter[] filter = {new QFilter("id", "in", ids)};
        int count = (int) policies.count(filter);
        policies.deleteByFilter(filter);
        return count;
    }

    /** Header values given in the map; rules and ranges marked "delete" go, others are updated or added. */
    @SuppressWarnings("unchecked")
    private void fill(DynamicObject policy, Map<String, Object> map) {
        String[][] header = {{"number", "number"}, {"name", "name"}, {"description", "description"},
            {"bizappid", "bizappid"}, {"scene", "scene"}, {"createbu", "createbu"}, {"policymode", "policymode"},
            {"isdefaultresult", "retrundefault"}, {"results", "results"}, {"enable", "enable"}};
        for (String[] field : header) {
            if (map.containsKey(field[0]) && map.get(field[0]) != null) {
                policy.set(field[1], map.get(field[0]));
            }
        }
        String[][] rule = {{"rulenumber", "rulenumber"}, {"rulename", "rulename"}, {"filtercondition", "filtercondition"},
            {"filterresult", "filterresult"}, {"ruleorder", "ruleorder"}, {"ruleenable", "ruleenable"}};
        merge(policy, "entryrulelist", (List<Map<String, Object>>) map.get("entryrulelist"), rule);
        String[][] range = {{"entitybu", "entitybu"}, {"iscontainssub", "containssub"}};
        merge(policy, "entrybulist", (List<Map<String, Object>>) map.get("entrybulist"), range);
    }

    private void merge(DynamicObject policy, String entryKey, List<Map<String, Object>> rows, String[][] fields) {
        DynamicObjectCollection entries = policy.getDynamicObjectCollection(entryKey);
        for (Map<String, Object> row : rows == null ? Collections.<Map<String, Object>>emptyList() : rows) {
            long rowId = id(row.get("id"));
            DynamicObject entry = null;
            for (DynamicObject existing : entries) {
                if (rowId != 0L && existing.getLong("id") == rowId) {
                    entry = existing;
                }
            }
            if ("delete".equals(row.get("modifystatus"))) {
                entries.remove(entry);
                continue;
            }
            if (entry == null) {
                entry = policies.generateEmptyEntryDynamicObject(policy, entryKey);
                if (rowId != 0L) {
                    entry.set("id", rowId);
                }
                entries.add(entry);
            }
            for (String[] field : fields) {
                if (row.containsKey(field[0])) {
                    entry.set(field[1], row.get(field[0]));
                }
            }
        }
    }

    private static long id(Object value) {
        return value == null || String.valueOf(value).isEmpty() ? 0L : Long.parseLong(String.valueOf(value));
    }

    private static Map<String, Object> success(List<DynamicObject> saved) {
        List<Map<String, Object>> results = new ArrayList<>(saved.size());
        for (DynamicObject policy : saved) {
            Map<String, Object> item = new HashMap<>(4);
            item.put("policyNumber", policy.getString("number"));
            item.put("policyId", policy.getLong("id"));
            results.add(item);
        }
        Map<String, Object> result = new HashMap<>(4);
        result.put("resultCode", "200");
        result.put("policyResults", results);
        return result;
    }

    private static Map<String, Object> fail(String message) {
        Map<String, Object> result = new HashMap<>(4);
        result.put("resultCode", "500");
        result.put("errorMsg", message);
        return result;
    }
}
