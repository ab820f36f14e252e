package kd.swc.hpdi.formplugin.web.homepage;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.swc.hpdi.business.helper.BizDataHelper;
import kd.swc.hpdi.business.helper.HPDIDataServiceHelper;

/**
 * 业务数据首页：各业务数据模板的薪资期间及其提报时间窗口（COD）
 * <p>
 * The queries behind the home page cards: the item groups the user may see, one pay-node
 * request per group and salary period, and the windows joined back to their periods.
 * </p>
 */
public class BizDataHomePagePlugin extends AbstractFormPlugin {

    private static final String KEY_ID = "id";

    private static final String KEY_START_TIME = "starttime";

    private static final String KEY_END_TIME = "endtime";

    private static final String KEY_PERIOD_START = "calperiodstartdate";

    private static final String KEY_PERIOD_END = "calperiodenddate";

    /**
     * Enabled, audited business data templates within the user's organisation permission.
     */
    public static DynamicObject[] queryAllBizItemGroup() {
        QFilter filter = new QFilter("enable", "=", "1");
        filter.and(new QFilter("status", "=", "C"));
        QFilter permFilter = BizDataHelper.getOrgFilterBizOrgPerm();
        if (permFilter != null) {
            filter.and(permFilter);
        }
        return HPDIDataServiceHelper.HSBS_BIZITEMGROUP_HELPER.query("id,name,calperiodtype,createorg",
                new QFilter[]{filter}, "id asc");
    }

    /**
     * One pay-node time request per group and period of its calculation period type, in the
     * shape of the salary service's queryPayNodeTimes; the period's dates are kept with it.
     */
    public static List<Map<String, Object>> queryAllCalPeriod(DynamicObject[] bizItemGroups) {
        List<Map<String, Object>> params = new ArrayList<>(16);
        if (bizItemGroups == null) {
            return params;
        }
        for (DynamicObject bizItemGroup : bizItemGroups) {
            long calPeriodTypeId = bizItemGroup.getLong("calperiodtype.id");
            if (calPeriodTypeId == 0L) {
                continue;
            }
            Map<String, Object> queryMap = new HashMap<>(2);
            queryMap.put("bizitemgroup", bizItemGroup);
            DynamicObjectCollection calPeriods = BizDataHelper.getCalPeriods(queryMap);
            if (calPeriods == null) {
                continue;
            }
            for (DynamicObject calPeriod : calPeriods) {
                String periodNumber = calPeriod.getString("periodnumber");
                if (periodNumber == null) {
                    continue;
                }
                Map<String, Object> param = new HashMap<>(8);
                param.put("calperiodtype", calPeriodTypeId);
                param.put("bizitemgroupid", bizItemGroup.getLong("id"));
                param.put("periodnumber", periodNumber);
                // The row key under which the window comes back.
                param.put(KEY_ID, bizItemGroup.getLong("id") + "_" + periodNumber);
                param.put("orgId", bizItemGroup.getLong("createorg.id"));
                param.put(KEY_PERIOD_START, calPeriod.getDate("startdate"));
                param.put(KEY_PERIOD_END, calPeriod.getDate("enddate"));
                params.add(param);
            }
        }
        return params;
    }

    /**
     * Joins the windows ("data" of the result, matched by "id") to their requests. Rows carry
     * bizitemgroupid, calperiod (the calculation period type), the period's dates and the
     * window's starttime and endtime. With isCompareToCurrDate only windows not yet ended are
     * kept.
     */
    @SuppressWarnings("unchecked")
    public static List<Map<String, Object>> queryAllDataByCod(Map<String, Object> codResult,
                                                              List<Map<String, Object>> params,
                                                              boolean isCompareToCurrDate) {
        List<Map<String, Object>> result = new ArrayList<>(16);
        if (codResult == null || params == null || !Boolean.TRUE.equals(codResult.get("success"))
                || !(codResult.get("data") instanceof List)) {
            return result;
        }
        Map<String, Map<String, Object>> windowMap = new HashMap<>(16);
        for (Object item : (List<Object>) codResult.get("data")) {
            if (item instanceof Map) {
                Map<String, Object> window = (Map<String, Object>) item;
                windowMap.put(String.valueOf(window.get(KEY_ID)), window);
            }
        }
        Date now = new Date();
        for (Map<String, Object> param : params) {
            Map<String, Object> window = windowMap.get(String.valueOf(param.get(KEY_ID)));
            if (window == null) {
                continue;
            }
            Object startTime = window.get(KEY_START_TIME);
            Object endTime = window.get(KEY_END_TIME);
            if (isCompareToCurrDate && (!(endTime instanceof Date) || now.after((Date) endTime))) {
                continue;
            }
            Map<String, Object> row = new LinkedHashMap<>(8);
            row.put("bizitemgroupid", param.get("bizitemgroupid"));
            row.put("calperiod", param.get("calperiodtype"));
            row.put(KEY_PERIOD_START, param.get(KEY_PERIOD_START));
            row.put(KEY_PERIOD_END, param.get(KEY_PERIOD_END));
            row.put(KEY_START_TIME, startTime);
            row.put(KEY_END_TIME, endTime);
            result.add(row);
        }
        return result;
    }

    /**
     * Per item group, the window that starts first: the current one, else the next. Groups keep
     * the order they first appear in.
     */
    public static List<Map<String, Object>> filterTotalList(List<Map<String, Object>> totalList) {
        Map<Object, Map<String, Object>> firstByGroup = new LinkedHashMap<>(16);
        for (Map<String, Object> row : totalList) {
            Object groupId = row.get("bizitemgroupid");
            Map<String, Object> first = firstByGroup.get(groupId);
            if (first == null || startsBefore(row, first)) {
                firstByGroup.put(groupId, row);
            }
        }
        return new ArrayList<>(firstByGroup.values());
    }

    private static boolean startsBefore(Map<String, Object> row, Map<String, Object> other) {
        Object start = row.get(KEY_START_TIME);
        Object otherStart = other.get(KEY_START_TIME);
        if (!(start instanceof Date)) {
            return false;
        }
        return !(otherStart instanceof Date) || ((Date) start).before((Date) otherStart);
    }
}
