/*
 * Rejects update-expiry-date entries that use any non-cyclic business item. doFilterCore gathers
 * every item of the entries, reads their cycle flags in one query, and writes one error response
 * per entry that has an item outside the cyclic set. The chain then continues with all entries.
 */
package kd.swc.hpdi.business.bizdata.filter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.swc.hpdi.business.helper.HPDIDataServiceHelper;

/**
 * <p>
 * <b>思路</b>：BizDataFilter扩展点，只有循环业务项目可以更新失效日期
 * </p>
 */
public class UEDCyclicItemFilter implements IBizDataFilter {

    @Override
    public void doFilter(Map<String, Object> queryMap, List<DynamicObject> bizDataBillEntries, IBizDataFilter filter,
                         Map<String, Map<String, Object>> responses) {
        doFilterCore(bizDataBillEntries, responses);
        filter.doFilter(queryMap, bizDataBillEntries, filter, responses);
    }

    private void doFilterCore(List<DynamicObject> bizDataBillEntries, Map<String, Map<String, Object>> responses) {
        Set<Long> bizItemIds = new HashSet<>(16);
        // getBizItemIds reads items from a bill entry's details, or else the row's own item.
        bizDataBillEntries.forEach(entry -> bizItemIds.addAll(UEDCommPreDataFilter.getBizItemIds(entry)));
        // The items are read from the store: imported rows may carry only the item id.
        DynamicObject[] bizItems = HPDIDataServiceHelper.HSBS_BIZITEM_HELPER.query("id,cycle",
                new QFilter[]{new QFilter("id", "in", new ArrayList<>(bizItemIds))});
        // An item id that the query does not return is never added here, so it counts as
        // non-cyclic.
        Set<Long> cycleItemIds = new HashSet<>(bizItems.length);
        for (DynamicObject bizItem : bizItems) {
            if (bizItem.getBoolean("cycle")) {
                cycleItemIds.add(bizItem.getLong("id"));
            }
        }
        // The message is loaded once and shared by every failing entry.
        String errorMsg = ResManager.loadKDString("非循环业务项目，不能更新失效日期", "UEDCyclicItemFilter_0",
                "swc-hpdi-business", new Object[0]);
        for (DynamicObject entry : bizDataBillEntries) {
            for (Long bizItemId : UEDCommPreDataFilter.getBizItemIds(entry)) {
                if (!cycleItemIds.contains(bizItemId)) {
                    Map<String, Object> responseMap = new HashMap<>(3);
                    responseMap.put("key_result_error_msg", errorMsg);
                    responses.put(entry.getString("bizdatacode"), responseMap);
                    // One non-cyclic item is enough to fail an entry, so its remaining items are
                    // not checked.
                    break;
                }
            }
        }
    }
}
