/*
 * Checks each detail's effective date against the bill's salary period and records at most one
 * NOT_IN_PERIOD error per entry, keyed by the entry's bizdatacode. The details of an entry are
 * checked in order, and the first failing one ends the check for that entry. The next filter runs
 * in every case, including when no period is given.
 */
package kd.swc.hpdi.business.bizdata.filter;

import java.text.MessageFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.swc.hpdi.business.bizdata.enums.PresentErrorEnum;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;

/**
 * <p>
 * <b>思路</b>：BizDataFilter扩展点，实现生效日期需在单据薪资期间内的校验
 * </p>
 * The bill's period comes as queryMap "periodStartDate"/"periodEndDate"; without a period
 * nothing is checked. Both bounds are inclusive; cyclic items have only the upper bound.
 */
public class BizDataCalPeriodFilter implements IBizDataFilter {

    @Override
    public void doFilter(Map<String, Object> queryMap, List<DynamicObject> bizDataBillEntries,
                         IBizDataFilter filter, Map<String, Map<String, Object>> responses) {
        Object start = queryMap.get("periodStartDate");
        Object end = queryMap.get("periodEndDate");
        // Both values have to be Dates. If either is missing or of another type, no entry is
        // checked.
        if (start instanceof Date && end instanceof Date) {
            for (DynamicObject entry : bizDataBillEntries) {
                validateEntry(entry, (Date) start, (Date) end, responses);
            }
        }
        filter.doFilter(queryMap, bizDataBillEntries, filter, responses);
    }

    private void validateEntry(DynamicObject entry, Date startDate, Date endDate,
                               Map<String, Map<String, Object>> responses) {
        for (DynamicObject detail : entry.getDynamicObjectCollection("entryentity")) {
            Date effectiveDate = detail.getDate("effectivedate");
            // A detail without an effective date is skipped here rather than reported.
            if (effectiveDate == null) {
                continue;
            }
            boolean cycle = detail.getBoolean("bizitem.cycle");
            // Example: an effective date one day before the period start fails for a non-cyclic
            // item but passes for a cyclic one. A date one day after the period end fails for both
            // kinds of item.
            if ((!cycle && startDate.compareTo(effectiveDate) > 0) || effectiveDate.compareTo(endDate) > 0) {
                String errorMsg = cycle
                        ? ResManager.loadKDString("生效日期需≤薪资期间结束日期{1}。", "BizDataCalPeriodFilter_1",
                                "swc-hpdi-business", new Object[0])
                        : ResManager.loadKDString("生效日期需在薪资期间开始/结束日期[{0}~{1}]范围内。", "BizDataCalPeriodFilter_0",
                                "swc-hpdi-business", new Object[0]);
                Map<String, Object> responseMap = new HashMap<>(4);
                // Both dates are passed even to the cyclic message, which uses only {1}, so the
                // placeholder indexes stay the same in both texts.
                responseMap.put("key_result_error_msg", MessageFormat.format(errorMsg,
                        SWCDateTimeUtils.formatDate(startDate), SWCDateTimeUtils.formatDate(endDate)));
                responseMap.put("key_present_error_msg", PresentErrorEnum.NOT_IN_PERIOD.getCode());
                responses.put(entry.getString("bizdatacode"), responseMap);
                // The first failure ends the check, because responses holds a single map per code.
                return;
            }
        }
    }
}
