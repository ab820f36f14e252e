/*
 * Checks each entry's new expiry date against its detail rows. A missing date, a date equal to a
 * row's original expiry, or a date earlier than a row's effective date each records an error in
 * responses under the entry's code. Comparisons ignore minutes and finer fields. All entries are
 * checked before delegating to the next filter with the same arguments.
 */
package kd.swc.hpdi.business.bizdata.filter;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;

import org.apache.commons.lang3.time.DateUtils;

public class UEDExpiryDateFilter implements IBizDataFilter {
    @Override
    public void doFilter(Map<String, Object> queryMap, List<DynamicObject> bizDataBillEntries, IBizDataFilter filter, Map<String, Map<String, Object>> responses) {
        doFilterCore(queryMap, bizDataBillEntries, responses);
        filter.doFilter(queryMap, bizDataBillEntries, filter, responses);
    }

    private void doFilterCore(Map<String, Object> queryMap, List<DynamicObject> bizDataBillEntries, Map<String, Map<String, Object>> responses) {
        String equalExpiryDateMsg = ResManager.loadKDString("失效日期无变化，请检查", "UEDExpiryDateFilter_0", "swc-hpdi-business");
        String beforeEffectiveDateMsg = ResManager.loadKDString("更新失效日期需晚于生效日期", "UEDExpiryDateFilter_1", "swc-hpdi-business");
        String updateExpiryDatenNullMsg = ResManager.loadKDString("更新失效日期不可为空", "UEDExpiryDateFilter_2", "swc-hpdi-business");

        for (int i = 0; i < bizDataBillEntries.size(); i++) {
            DynamicObject bizDataBillEntry = bizDataBillEntries.get(i);
            String bizDataCode = bizDataBillEntry.getString("bizdatacode");
            Date expiryDate = bizDataBillEntry.getDate("updateexpirydate");
            // A null date records the error and skips this entry's detail rows.
            if (expiryDate == null) {
                Map<String, Object> responseMap = new HashMap<>(3);
                responseMap.put("key_result_error_msg", updateExpiryDatenNullMsg);
                responses.put(bizDataCode, responseMap);
                continue;
            }

            DynamicObjectCollection details = bizDataBillEntry.getDynamicObjectCollection("entryentity");
            for (DynamicObject bizItem : details) {
                Date oExpiryDate = bizItem.getDate("expirydate");
                Date oEffectiveDate = bizItem.getDate("effectivedate");
                if (oExpiryDate != null) {
                    // Equality is decided at hour level, so 10:15 and 10:45 on the same day are
                    // equal.
                    boolean isEqualExpiryDate = DateUtils.truncatedCompareTo(expiryDate, oExpiryDate, Calendar.HOUR_OF_DAY) == 0;
                    if (isEqualExpiryDate) {
                        Map<String, Object> responseMap = new HashMap<>(3);
                        responseMap.put("key_result_error_msg", equalExpiryDateMsg);
                        responses.put(bizDataCode, responseMap);
                        // continue skips only this row's effective-date check; the remaining rows
                        // are still checked.
                        continue;
                    }
                }
                if (oEffectiveDate != null) {
                    // Example: a new date of day 5 against an effective date of day 8 gives -1 and
                    // an error, while the same day gives 0 and passes.
                    boolean isBefore = DateUtils.truncatedCompareTo(expiryDate, oEffectiveDate, Calendar.HOUR_OF_DAY) == -1;
                    if (isBefore) {
                        Map<String, Object> responseMap = new HashMap<>(3);
                        responseMap.put("key_result_error_msg", beforeEffectiveDateMsg);
                        // Each error is stored with put, so when several rows fail, the message
                        // from the last failing row is the one kept for the code.
                        responses.put(bizDataCode, responseMap);
                    }
                }
            }
        }
    }
}
