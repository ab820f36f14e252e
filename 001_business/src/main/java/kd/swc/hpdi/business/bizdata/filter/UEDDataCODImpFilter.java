/*
 * Import-side counterpart of the expiry-date check. It derives a per-code date from each entry's
 * updateexpirydate and the matching record in queryMap "bizDataNewMap". Each date is resolved to
 * calculation-period info through BizDataHelper, and the resulting period map is passed to
 * BizDataCommonFilter.validateCODWithCalPeriodMap. The period map is built first, but the
 * validation runs only when queryMap holds a DynamicObject under "bizitemgroup". The next filter
 * is then called with the same arguments.
 */
package kd.swc.hpdi.business.bizdata.filter;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.swc.hpdi.business.helper.BizDataHelper;

import org.apache.commons.lang3.time.DateUtils;

/**
 * 提交更新失效日期的 二期已冻结校验 导入场景
 */
public class UEDDataCODImpFilter implements IBizDataFilter {
    @Override
    public void doFilter(Map<String, Object> queryMap, List<DynamicObject> bizDataBillEntries, IBizDataFilter filter, Map<String, Map<String, Object>> responses) {
        // Delegation follows unconditionally, even when this step returned early without
        // validating.
        doFilterCore(queryMap, bizDataBillEntries, responses);
        filter.doFilter(queryMap, bizDataBillEntries, filter, responses);
    }

    private void doFilterCore(Map<String, Object> queryMap, List<DynamicObject> bizDataBillEntries, Map<String, Map<String, Object>> responses) {
        // Periods are loaded once and shared by every code in the loop below.
        DynamicObjectCollection calPeriods = BizDataHelper.getCalPeriods(queryMap);
        Map<String, Date> expiryDateMap = getExpiryDateMap(queryMap, bizDataBillEntries);
        Map<String, Map<String, Object>> bizDataPeriodMap = new HashMap<>(16);
        for (Map.Entry<String, Date> entry : expiryDateMap.entrySet()) {
            // getCalPeriodInfo fills bizDataPeriodMap for this code from its derived date.
            BizDataHelper.getCalPeriodInfo(calPeriods, bizDataPeriodMap, entry.getValue(), entry.getKey());
        }

        Object bizItemGroup = queryMap.get("bizitemgroup");
        // When bizitemgroup is null or of another type, no validation runs and no response is
        // written by this step.
        if (!(bizItemGroup instanceof DynamicObject)) {
            return;
        }
        BizDataCommonFilter.validateCODWithCalPeriodMap(bizDataBillEntries, responses, (DynamicObject) bizItemGroup, bizDataPeriodMap);
    }

    private Map<String, Date> getExpiryDateMap(Map<String, Object> queryMap, List<DynamicObject> bizDataBillEntries) {
        Map<String, Date> bizDataCodeAndDateMap = new HashMap<>(16);
        // Keys are the employee-position id followed directly by the business item id, the same
        // form as ebkey below.
        Map<String, DynamicObject> bizDataNewMap = (Map<String, DynamicObject>) queryMap.get("bizDataNewMap");
        // 如果未找到原始数据，则不加校验
        if (bizDataNewMap == null) {
            return bizDataCodeAndDateMap;
        }

        for (int i = 0; i < bizDataBillEntries.size(); i++) {
            DynamicObject bizDataBillEntry = bizDataBillEntries.get(i);
            String bizDataCode = bizDataBillEntry.getString("bizdatacode");
            String empPosId = bizDataBillEntry.getString("empposorgrel.id");
            Date expiryDate = bizDataBillEntry.getDate("updateexpirydate");
            // Entries without updateexpirydate contribute nothing and are not logged.
            if (expiryDate != null) {
                DynamicObjectCollection details = bizDataBillEntry.getDynamicObjectCollection("entryentity");
                // Each detail row is looked up on its own, but all rows write to the same
                // bizDataCode key, so the last row processed decides the stored value.
                for (DynamicObject detail : details) {
                    String bizitemId = detail.getString("bizitem.id");
                    // This is plain string concatenation, for example "101" + "7" gives "1017".
                    String ebkey = empPosId + bizitemId;
                    DynamicObject newBizData = bizDataNewMap.get(ebkey);
                    Date originalExpiryDate = newBizData.getDate("expirydate");
                    Date newExpiryDate = DateUtils.addDays(expiryDate, 1);
                    if (originalExpiryDate != null) {
                        // Compared at hour level. A new date of day 10 against an original of day
                        // 20 stores day 11, and a new date of day 25 against day 20 stores day 21.
                        // Equal dates leave whatever an earlier row stored for the code.
                        int truncatedCompareTo = DateUtils.truncatedCompareTo(expiryDate, originalExpiryDate, Calendar.HOUR_OF_DAY);
                        if (truncatedCompareTo == -1) {
                            bizDataCodeAndDateMap.put(bizDataCode, newExpiryDate);
                        } else if (truncatedCompareTo == 1) {
                            // 当失效日期大于原始数据失效日期的时候，使用原始失效日期+1
                            newExpiryDate = DateUtils.addDays(originalExpiryDate, 1);
                            bizDataCodeAndDateMap.put(bizDataCode, newExpiryDate);
                        }
                    } else {
                        // When the matched record has no expiry date, the new date plus one day is
                        // stored.
                        bizDataCodeAndDateMap.put(bizDataCode, newExpiryDate);
                    }
                }
            }
        }
        return bizDataCodeAndDateMap;
    }
}
