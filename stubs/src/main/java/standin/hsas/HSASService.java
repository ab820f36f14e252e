// Stand-in for the payroll app's general service: pay-node windows, scenes of a subscription, collaboration execution and data by ids, from the store.
package standin.hsas;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import standin.colla.CloudCollaService;

public class HSASService {

    /** Pay-node windows: bizitemgroup, periodnumber, calperiodtype, org, starttime, endtime. */
    public static final String PAY_NODE_TIME = "hsas_paynodetime";

    /** Scenes run for a message subscription: msgsub, scene. */
    public static final String MSG_SUB_SCENE = "hsas_msgsubscene";

    private final CloudCollaService colla = new CloudCollaService();

    public Map<String, Object> queryPayNodeTime(Map<String, Object> param) {
        Map<String, Object> result = new HashMap<>(4);
        DynamicObject window = window(param.get("bizitemgroupid"), param.get("periodnumber"), param.get("calperiodtype"),
            param.get("org"));
        if (window != null) {
            result.put("starttime", window.getDate("starttime"));
            result.put("endtime", window.getDate("endtime"));
        }
        return result;
    }

    /** One answer (id, starttime, endtime) per request that has a window; the id is the caller's. */
    public Map<String, Object> queryPayNodeTimes(List<Map<String, Object>> params) {
        JSONArray data = new JSONArray();
        for (Map<String, Object> param : params) {
            DynamicObject window = window(param.get("bizitemgroupid"), param.get("periodnumber"),
                param.get("calperiodtype"), param.get("orgId"));
            if (window == null) {
                continue;
            }
            JSONObject item = new JSONObject();
            item.put("id", param.get("id"));
            item.put("starttime", window.getDate("starttime"));
            item.put("endtime", window.getDate("endtime"));
            data.add(item);
        }
        Map<String, Object> result = new HashMap<>(4);
        result.put("success", Boolean.TRUE);
        result.put("data", data);
        return result;
    }

    public Map<String, Object> getSceneIdByMsgSubId(Long msgSubId) {
        List<Long> scenes = new ArrayList<>();
        for (DynamicObject row : new SWCDataServiceHelper(MSG_SUB_SCENE).queryOriginalArray("scene",
            new QFilter[] {new QFilter("msgsub", "=", msgSubId)})) {
            scenes.add(row.getLong("scene"));
        }
        Map<String, Object> result = new HashMap<>(4);
        result.put("success", Boolean.TRUE);
        result.put("data", scenes);
        return result;
    }

    public Map<Long, Map<String, Object>> executeCloudCollaTask(Map<String, Object> param) {
        return colla.execute("hsas", param);
    }

    /** The records of the entity with these ids. */
    public Map<String, Object> queryCollaDataByIds(String entityNumber, List<Long> ids) {
        List<DynamicObject> data = new ArrayList<>();
        for (DynamicObject row : new SWCDataServiceHelper(entityNumber).query(new QFilter[] {new QFilter("id", "in", ids)})) {
            data.add(row);
        }
        Map<String, Object> result = new HashMap<>(4);
        result.put("success", Boolean.TRUE);
        result.put("data", data);
        return result;
    }

    private static DynamicObject window(Object group, Object periodNumber, Object periodType, Object org) {
        List<QFilter> filters = new ArrayList<>(4);
        filters.add(new QFilter("bizitemgroup", "=", group));
        filters.add(new QFilter("periodnumber", "=", periodNumber));
        filters.add(new QFilter("calperiodtype", "=", periodType));
        if (org != null) {
            filters.add(new QFilter("org", "=", org));
        }
        DynamicObject[] rows = new SWCDataServiceHelper(PAY_NODE_TIME).query(filters.toArray(new QFilter[0]));
        return rows.length == 0 ? null : rows[0];
    }
}
