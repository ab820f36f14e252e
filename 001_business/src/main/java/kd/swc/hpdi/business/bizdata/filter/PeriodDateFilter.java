/*
 * Guards the withdrawal of pushed business data. getQueryMap preloads every billtype "1" data
 * still in pushed status, grouped by an empposorgrel-and-item key. doFilter rejects a data when
 * another pushed data with the same key is later and is not itself in the list being withdrawn. If
 * getQueryMap was not called first, doFilter runs the same query itself. Unlike the other filters,
 * it writes a response for every checked code, left empty when the data passes, and then continues
 * the chain.
 */
package kd.swc.hpdi.business.bizdata.filter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hpdi.business.HPDIResMgrBusiness;
import kd.swc.hpdi.business.helper.HPDIDataServiceHelper;
import kd.swc.hsbp.common.enums.BizDataStatusEnum;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;

/**
 * <p>
 * <b>思路：</b>BizDataFilter扩展点，实现撤回时的期间日期过滤
 * </p>
 * <p>
 * Pushed data of one person and item are withdrawn from the latest back: a data may not be
 * withdrawn while a later one (later effective date, or the same effective date and a later push
 * time) of the same person and item stays pushed.
 * </p>
 */
public class PeriodDateFilter implements IBizDataFilter, IBizDataFilterRequest {

    /**
     * Query-map key of the pushed data of the list's persons and items, by person-item key.
     */
    public static final String KEY_PUSHED_DATA = "periodDatePushedMap";

    @Override
    public Map<String, Object> getQueryMap(List<DynamicObject> bizDataList) {
        // The map is small because it stores one key.
        Map<String, Object> queryMap = new HashMap<>(2);
        queryMap.put(KEY_PUSHED_DATA, queryPushedData(bizDataList));
        return queryMap;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void doFilter(Map<String, Object> queryMap, List<DynamicObject> bizDataList, IBizDataFilter filter,
                         Map<String, Map<String, Object>> responses) {
        Object pushedData = queryMap.get(KEY_PUSHED_DATA);
        // When the key is absent or not a map, the pushed data is queried directly here.
        Map<String, List<DynamicObject>> pushedDataMap = pushedData instanceof Map
                ? (Map<String, List<DynamicObject>>) pushedData : queryPushedData(bizDataList);
        // Data still in the list may be withdrawn together with this one.
        Set<Long> withdrawnIds = new HashSet<>(bizDataList.size());
        // Example: withdrawing A together with a later B lets A pass. Withdrawing A alone fails
        // while B stays pushed.
        bizDataList.forEach(bizData -> withdrawnIds.add(bizData.getLong("id")));
        for (DynamicObject bizData : bizDataList) {
            Map<String, Object> responseMap = new HashMap<>(4);
            // A key with no pushed data gives an empty list, so the data passes.
            List<DynamicObject> pushedList = pushedDataMap.getOrDefault(getKey(bizData), Collections.emptyList());
            for (DynamicObject pushed : pushedList) {
                // The data being checked is usually in its own pushed list; its id is in
                // withdrawnIds, so it never blocks itself.
                if (withdrawnIds.contains(pushed.getLong("id")) || !isLater(pushed, bizData)) {
                    continue;
                }
                // The push time of the blocking data goes into the message, and a null time is
                // shown as an empty string.
                Date pushTime = pushed.getDate("calsalarydate");
                responseMap.put("key_result_error_msg", HPDIResMgrBusiness.getMsgOfRollbackFailurePrevious(
                        pushed.getString("bizdatacode"), pushTime == null ? "" : SWCDateTimeUtils.format(pushTime)));
                // Only the first later data found is reported.
                break;
            }
            // Every checked code gets a response, without an error when it passes.
            responses.put(bizData.getString("bizdatacode"), responseMap);
        }
        filter.doFilter(queryMap, bizDataList, filter, responses);
    }

    /**
     * Orders by effective date, with push time (calsalarydate) as the tie-breaker. Example: the
     * same effective date with a later push time counts as later, and equal values in both give
     * false.
     */
    private static boolean isLater(DynamicObject other, DynamicObject bizData) {
        int ret = compare(other.getDate("effectivedate"), bizData.getDate("effectivedate"));
        if (ret == 0) {
            ret = compare(other.getDate("calsalarydate"), bizData.getDate("calsalarydate"));
        }
        return ret > 0;
    }

    /**
     * A null sorts before any date and two nulls compare equal, so a dated value is later than a
     * missing one.
     */
    private static int compare(Date date1, Date date2) {
        if (date1 == null || date2 == null) {
            return date1 == date2 ? 0 : (date1 == null ? -1 : 1);
        }
        return date1.compareTo(date2);
    }

    /**
     * The key is empposorgrel id followed by item id. The preload and the lookup both build it
     * through this method.
     */
    private static String getKey(DynamicObject bizData) {
        return bizData.getLong("empposorgrel.id") + "_" + bizData.getLong("bizitem.id");
    }

    /**
     * A null or empty list returns an empty map without querying.
     */
    private static Map<String, List<DynamicObject>> queryPushedData(List<DynamicObject> bizDataList) {
        Map<String, List<DynamicObject>> result = new HashMap<>(16);
        if (bizDataList == null || bizDataList.isEmpty()) {
            return result;
        }
        Set<Long> empPosOrgRelIds = new HashSet<>(16);
        Set<Long> bizItemIds = new HashSet<>(16);
        for (DynamicObject bizData : bizDataList) {
            empPosOrgRelIds.add(bizData.getLong("empposorgrel.id"));
            bizItemIds.add(bizData.getLong("bizitem.id"));
        }
        // The two in-filters form a cross product of persons and items, so pairs not in the list
        // may be returned. Grouping by key means only matching pairs are ever looked up.
        QFilter filter = new QFilter("empposorgrel", "in", new ArrayList<>(empPosOrgRelIds));
        filter.and(new QFilter("bizitem", "in", new ArrayList<>(bizItemIds)));
        filter.and(new QFilter("billtype", "=", "1"));
        // Only billtype "1" data in pushed status can block a withdrawal.
        filter.and(new QFilter("bizdatastatus", "=", BizDataStatusEnum.PUSHED_SALARY.getCode()));
        DynamicObject[] pushedArray = HPDIDataServiceHelper.HPDI_BIZDATA_HELPER.query(
                "id,bizdatacode,empposorgrel,bizitem,effectivedate,calsalarydate", new QFilter[]{filter});
        for (DynamicObject pushed : pushedArray) {
            result.computeIfAbsent(getKey(pushed), key -> new ArrayList<>(4)).add(pushed);
        }
        return result;
    }
}
