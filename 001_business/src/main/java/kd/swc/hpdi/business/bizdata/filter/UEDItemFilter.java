/*
 * Flags bill entries whose detail rows reference a business item that cannot be found, as one link
 * in a chain of IBizDataFilter checks. doFilter runs the check first, writing error maps into the
 * shared responses keyed by the entry's bizdatacode. It then passes the same arguments to the
 * filter it was given, so later filters see and may add to those responses.
 */
package kd.swc.hpdi.business.bizdata.filter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.swc.hpdi.business.HPDIResMgrBusiness;
import kd.swc.hpdi.business.helper.BizDataHelper;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCObjectUtils;

import org.apache.commons.collections.MapUtils;

/**
 * description: 校验业务项是否被删除
 */
public class UEDItemFilter implements IBizDataFilter {

    /*
     * 取代入规则中的所有业务项
     * IF 业务项已被删除
     * THEN ERROR
     * 之后交给下一个过滤器
     */
    @Override
    public void doFilter(Map<String, Object> queryMap, List<DynamicObject> bizDataBillEntries, IBizDataFilter filter, Map<String, Map<String, Object>> responses) {
        this.doFilterCore(queryMap, bizDataBillEntries, responses);
        filter.doFilter(queryMap, bizDataBillEntries, filter, responses);
    }

    private void doFilterCore(Map<String, Object> queryMap, List<DynamicObject> bizDataBillEntries, Map<String, Map<String, Object>> responses) {
        if (MapUtils.isEmpty(queryMap) || SWCListUtils.isEmpty(bizDataBillEntries)) {
            return;
        }
        // 检验业务项是否被删除
        Map<Long, DynamicObject> bizItemFormBizItemGroup = BizDataHelper.getBizItemFormBizItemGroup(queryMap, bizDataBillEntries);
        // With an empty lookup no entry is flagged at all, so the loop below runs only when at
        // least one item was resolved.
        if (MapUtils.isEmpty(bizItemFormBizItemGroup)) {
            return;
        }
        for (int i = 0; i < bizDataBillEntries.size(); i++) {
            DynamicObject bizDataBillEntry = bizDataBillEntries.get(i);
            String bizDataCode = bizDataBillEntry.getString("bizdatacode");
            DynamicObjectCollection details = bizDataBillEntry.getDynamicObjectCollection("entryentity");
            for (DynamicObject bizItem : details) {
                // The lookup is keyed by business item id, and a null or empty result means the
                // item was not found among the loaded groups.
                DynamicObject bizItemG = bizItemFormBizItemGroup.get(bizItem.getLong("bizitem.id"));
                if (SWCObjectUtils.isEmpty(bizItemG)) {
                    Map<String, Object> responseMap = new HashMap<>(3);
                    responseMap.put("key_result_error_msg", HPDIResMgrBusiness.getMsgOfItemNotExist());
                    // The response is keyed by bizdatacode, so several missing items in one entry
                    // leave a single error, and any earlier response for that code is replaced.
                    responses.put(bizDataCode, responseMap);
                }
            }
        }
    }
}
