// Stand-in for the salary base-data app's service: business-data rules, item groups and periods read from the store.
package standin.hsbs;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

public class HSBSService {

    /** The first business-data rule (hsbs_bizdataobjrule) matching the filter. */
    public Map<String, Object> getBizDataRuleObj(QFilter filter) {
        DynamicObject[] rules = new SWCDataServiceHelper("hsbs_bizdataobjrule").query(new QFilter[] {filter});
        Map<String, Object> result = new HashMap<>(4);
        result.put("success", Boolean.TRUE);
        result.put("data", rules.length == 0 ? null : rules[0]);
        return result;
    }

    public DynamicObject[] getBizItemGroupById(List<Long> ids) {
        return new SWCDataServiceHelper("hsbs_bizitemgroup").query(new QFilter[] {new QFilter("id", "in", ids)});
    }

    /** Audited groups (status C) with their items: bizitemid, number, name, cycle, maxinputtime. */
    public Map<String, Object> getBizItemGroupData(List<Long> ids) {
        List<Map<String, Object>> groups = new ArrayList<>();
        for (DynamicObject group : getBizItemGroupById(ids)) {
            if (!"C".equals(group.getString("status"))) {
                continue;
            }
            List<Map<String, Object>> items = new ArrayList<>();
            for (DynamicObject entry : group.getDynamicObjectCollection("entryentity")) {
                Map<String, Object> item = new HashMap<>(8);
                item.put("bizitemid", entry.getLong("bizitem.id"));
                item.put("number", entry.getString("bizitem.number"));
                item.put("name", entry.getString("bizitem.name"));
                item.put("cycle", entry.getBoolean("bizitem.cycle"));
                item.put("maxinputtime", entry.get("bizitem.maxinputtime") == null ? null : entry.getInt("bizitem.maxinputtime"));
                items.add(item);
            }
            Map<String, Object> data = new HashMap<>(8);
            data.put("id", group.getLong("id"));
            data.put("number", group.getString("number"));
            data.put("name", group.getString("name"));
            data.put("bizitem", items);
            groups.add(data);
        }
        Map<String, Object> result = new HashMap<>(4);
        result.put("success", Boolean.TRUE);
        result.put("result", groups);
        return result;
    }

    public DynamicObject[] queryPeriodData(List<Long> periodIds) {
        return new SWCDataServiceHelper("hsbs_calperiod").query(new QFilter[] {new QFilter("id", "in", periodIds)});
    }
}
