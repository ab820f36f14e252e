/*
 * Validates entries that update an expiry date, using a per-code expiry date derived from each
 * entry's new date and its original business record, then hands off to the next filter. doFilter
 * runs handle first. handle fills the queryMap key "UEDDataCODFilter_expirydate" from
 * getExpiryDate only when that key is absent or empty, sets billtype to "3", and calls
 * BizDataCommonFilter.validateCOD. The next filter then receives the same queryMap, entries and
 * responses, so the values written here are visible to it.
 */
package kd.swc.hpdi.business.bizdata.filter;

import java.text.MessageFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.time.DateUtils;

public class UEDDataCODFilter implements IBizDataFilter {
    private static final Log logger = LogFactory.getLog(UEDDataCODFilter.class);

    @Override
    public void doFilter(Map<String, Object> queryMap, List<DynamicObject> bizDataBillEntries, IBizDataFilter filter, Map<String, Map<String, Object>> responses) {
        // The own check runs before delegation, so the stored expiry map and billtype are already
        // in queryMap when the next filter is called.
        handle(queryMap, bizDataBillEntries, responses);
        filter.doFilter(queryMap, bizDataBillEntries, filter, responses);
    }

    /**
     * 处理提交更新失效日期时的 二期最后冻结时间 与 失效日期
     * @param queryMap queryMap
     * @param bizDataBillEntries bizDataBillEntries
     * @param responses responses
     */
    private void handle(Map<String, Object> queryMap, List<DynamicObject> bizDataBillEntries, Map<String, Map<String, Object>> responses) {
        Object expiryDate = queryMap.get("UEDDataCODFilter_expirydate");
        // A non-empty map placed under this key by an earlier step is reused as is. The value must
        // be a Map or null, otherwise the cast fails.
        if (expiryDate == null || MapUtils.isEmpty((Map<?, ?>) expiryDate)) {
            queryMap.put("UEDDataCODFilter_expirydate", getExpiryDate(queryMap, bizDataBillEntries));
        }
        // billtype is overwritten unconditionally, before the common check is called.
        queryMap.put("billtype", "3");
        BizDataCommonFilter.validateCOD(queryMap, bizDataBillEntries, responses);
    }

    private Map<String, Date> getExpiryDate(Map<String, Object> queryMap, List<DynamicObject> bizDataBillEntries) {
        Map<String, Date> bizDataCodeAndDateMap = new HashMap<>(16);
        // Read from queryMap; an empty or missing list yields an empty map.
        List<DynamicObject> matchedBizDataList = (List<DynamicObject>) queryMap.get("bizDataDynamicList");
        // 如果未找到原始数据，则不加校验
        if (CollectionUtils.isEmpty(matchedBizDataList)) {
            return bizDataCodeAndDateMap;
        }
        for (int i = 0; i < bizDataBillEntries.size(); i++) {
            DynamicObject bizDataBillEntry = bizDataBillEntries.get(i);
            String bizDataCode = bizDataBillEntry.getString("bizdatacode");
            Date expiryDate = bizDataBillEntry.getDate("updateexpirydate");
            // An entry without updateexpirydate is only logged and gets no map entry.
            if (expiryDate != null) {
                // 取排序后的第一条原始业务数据
                List<DynamicObject> sortedBizDataList = BizDataCommonFilter.sortingBizData(bizDataBillEntry, matchedBizDataList);
                Date originalExpiryDate = sortedBizDataList.get(0).getDate("expirydate");
                Date newExpiryDate = DateUtils.addDays(expiryDate, 1);
                if (originalExpiryDate != null) {
                    // The comparison ignores minutes and finer fields, so 10:15 and 10:45 on the
                    // same day count as equal. Example: a new date of day 10 against an original
                    // of day 20 stores day 11, and a new date of day 25 against day 20 stores day
                    // 21. Equal dates store nothing for the code.
                    int truncatedCompareTo = DateUtils.truncatedCompareTo(expiryDate, originalExpiryDate, Calendar.HOUR_OF_DAY);
                    if (truncatedCompareTo == -1) {
                        bizDataCodeAndDateMap.put(bizDataCode, newExpiryDate);
                    } else if (truncatedCompareTo == 1) {
                        // 当失效日期大于原始数据失效日期的时候，使用原始失效日期+1
                        newExpiryDate = DateUtils.addDays(originalExpiryDate, 1);
                        bizDataCodeAndDateMap.put(bizDataCode, newExpiryDate);
                    }
                } else {
                    // When the original record has no expiry date, the new date plus one day is
                    // used.
                    bizDataCodeAndDateMap.put(bizDataCode, newExpiryDate);
                }
            } else {
                logger.info(MessageFormat.format("UEDDataCODFilter-getExpiryDate bizDataCode is:{0} ,expiryDate is null", bizDataCode));
            }
        }
        return bizDataCodeAndDateMap;
    }
}
