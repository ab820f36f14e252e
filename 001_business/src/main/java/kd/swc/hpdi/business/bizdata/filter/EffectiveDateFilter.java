/*
 * Checks the dates of imported entries. validateEntry returns the first failing message, or null
 * if all checks pass. It checks the business date when the rule requires it, then each detail's
 * effective and expiry dates in turn. doFilter stores any such message with the OTHER error code
 * under the entry's bizdatacode, then passes all entries on to the next filter.
 */
package kd.swc.hpdi.business.bizdata.filter;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.swc.hpdi.business.bizdata.enums.PresentErrorEnum;

import org.apache.commons.collections4.MapUtils;

/**
 * <p>
 * <b>思路</b>：BizDataFilter扩展点，实现导入新增分录的日期必录与先后校验
 * </p>
 * Each detail needs an effective date, an expiry date may not be before it, and the entry needs
 * its business date when the bill's rule asks for it (queryMap "bizDateMustInput").
 */
public class EffectiveDateFilter implements IBizDataFilter {

    @Override
    public void doFilter(Map<String, Object> queryMap, List<DynamicObject> bizDataBillEntries,
                         IBizDataFilter filter, Map<String, Map<String, Object>> responses) {
        // A missing key gives false, so the business date is optional unless the rule sets the
        // flag.
        boolean bizDateMustInput = MapUtils.getBooleanValue(queryMap, "bizDateMustInput");
        for (DynamicObject entry : bizDataBillEntries) {
            String errorMsg = validateEntry(entry, bizDateMustInput);
            if (errorMsg != null) {
                Map<String, Object> responseMap = new HashMap<>(4);
                responseMap.put("key_result_error_msg", errorMsg);
                responseMap.put("key_present_error_msg", PresentErrorEnum.OTHER.getCode());
                responses.put(entry.getString("bizdatacode"), responseMap);
            }
        }
        filter.doFilter(queryMap, bizDataBillEntries, filter, responses);
    }

    private String validateEntry(DynamicObject entry, boolean bizDateMustInput) {
        // The containsProperty test limits the business-date rule to entry types that have a
        // bizdate property.
        if (bizDateMustInput && entry.containsProperty("bizdate") && entry.getDate("bizdate") == null) {
            return ResManager.loadKDString("业务归属日期为必录，请按要求填写。", "EffectiveDateFilter_0",
                    "swc-hpdi-business", new Object[0]);
        }
        // The check stops at the first bad detail, and later details are not examined.
        for (DynamicObject detail : entry.getDynamicObjectCollection("entryentity")) {
            Date effectiveDate = detail.getDate("effectivedate");
            if (effectiveDate == null) {
                return ResManager.loadKDString("生效日期为必录，请按要求填写。", "EffectiveDateFilter_1",
                        "swc-hpdi-business", new Object[0]);
            }
            // A missing expiry date is not compared and passes.
            Date expiryDate = detail.getDate("expirydate");
            // Equal dates pass.
            if (expiryDate != null && expiryDate.compareTo(effectiveDate) < 0) {
                return ResManager.loadKDString("失效日期不能早于生效日期。", "EffectiveDateFilter_2",
                        "swc-hpdi-business", new Object[0]);
            }
        }
        return null;
    }
}
