/*
 * Preloads data for the update-expiry-date checks with two queries and writes no responses. The
 * first query loads the billtype "1" data of every empposorgrel and item on the entries and picks
 * the latest per pair. The second loads every data carrying the entries' original codes or the
 * codes of those latest data. All results go into the query map for later filters, and the chain
 * then continues. UEDCyclicItemFilter also uses getBizItemIds, so both filters read an entry's
 * items the same way.
 */
package kd.swc.hpdi.business.bizdata.filter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.swc.hpdi.business.helper.HPDIDataServiceHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * <p>
 * <b>思路</b>：BizDataFilter扩展点，更新失效日期时补充查询原业务数据，供后续过滤器使用
 * </p>
 * Puts into the query map, and writes no responses:
 * <ul>
 * <li>"bizDataNewMap": empposorgrel id + bizitem id (joined without separator) to the latest
 * (by effective date) add-type data of that person and item;</li>
 * <li>"bizDataDynamicList": the add-type data of the entries' persons and items;</li>
 * <li>"bizDataDynamicArray": every data (any bill type) carrying the entries' original codes.</li>
 * </ul>
 */
public class UEDCommPreDataFilter implements IBizDataFilter {

    private static final Log logger = LogFactory.getLog(UEDCommPreDataFilter.class);

    /**
     * Both queries use these fields, so list rows and array rows expose the same properties.
     */
    private static final String BIZ_DATA_FIELDS =
            "id,bizdatacode,billtype,bizdatastatus,empposorgrel,bizitem,effectivedate,expirydate";

    @Override
    public void doFilter(Map<String, Object> queryMap, List<DynamicObject> bizDataBillEntries, IBizDataFilter filter,
                         Map<String, Map<String, Object>> responses) {
        doFilterCore(queryMap, bizDataBillEntries);
        filter.doFilter(queryMap, bizDataBillEntries, filter, responses);
    }

    private void doFilterCore(Map<String, Object> queryMap, List<DynamicObject> bizDataBillEntries) {
        Set<Long> empPosOrgRelIds = new HashSet<>(16);
        Set<Long> bizItemIds = new HashSet<>(16);
        // The set removes duplicate codes before the in-filter. An entry without an original code
        // contributes its own bizdatacode.
        Set<String> originalCodes = new LinkedHashSet<>(16);
        for (DynamicObject entry : bizDataBillEntries) {
            empPosOrgRelIds.add(entry.getLong("empposorgrel.id"));
            bizItemIds.addAll(getBizItemIds(entry));
            originalCodes.add(getOriginalCode(entry));
        }
        // 原新增类业务数据（同人员、同业务项目）
        QFilter addFilter = new QFilter("billtype", "=", "1");
        addFilter.and(new QFilter("empposorgrel", "in", new ArrayList<>(empPosOrgRelIds)));
        addFilter.and(new QFilter("bizitem", "in", new ArrayList<>(bizItemIds)));
        DynamicObject[] addBizDatas = HPDIDataServiceHelper.HPDI_BIZDATA_HELPER.query(BIZ_DATA_FIELDS,
                new QFilter[]{addFilter}, "effectivedate desc");
        List<DynamicObject> bizDataList = new ArrayList<>(Arrays.asList(addBizDatas));
        Map<String, DynamicObject> bizDataNewMap = new HashMap<>(16);
        for (DynamicObject bizData : bizDataList) {
            // The key joins the ids without a separator, the same form UEDBizDataCodeFilter looks
            // up.
            String key = bizData.getString("empposorgrel.id") + bizData.getString("bizitem.id");
            DynamicObject latest = bizDataNewMap.get(key);
            // A row replaces the current one only when its date is strictly later. Among equal
            // dates the first row in query order stays, and a dated row replaces an undated one.
            if (latest == null || isLater(bizData, latest)) {
                bizDataNewMap.put(key, bizData);
            }
        }
        // An entry without an original code is matched to its person and item's latest data.
        bizDataNewMap.values().forEach(bizData -> originalCodes.add(bizData.getString("bizdatacode")));
        // This query has no bill type filter, so it also returns rows of other bill types that
        // carry the same codes.
        DynamicObject[] bizDataArray = HPDIDataServiceHelper.HPDI_BIZDATA_HELPER.query(BIZ_DATA_FIELDS,
                new QFilter[]{new QFilter("bizdatacode", "in", new ArrayList<>(originalCodes))});
        logger.info("UEDCommPreDataFilter...entries={}...addBizDatas={}...bizDatasOfCodes={}",
                bizDataBillEntries.size(), addBizDatas.length, bizDataArray.length);
        // All three keys are set even when the queries return nothing, so readers find empty
        // collections instead of absent keys.
        queryMap.put("bizDataNewMap", bizDataNewMap);
        queryMap.put("bizDataDynamicList", bizDataList);
        queryMap.put("bizDataDynamicArray", bizDataArray);
    }

    /**
     * True only when bizData has a date and the other row has none or an earlier one; equal dates
     * give false.
     */
    private static boolean isLater(DynamicObject bizData, DynamicObject other) {
        Date effectiveDate = bizData.getDate("effectivedate");
        Date otherEffectiveDate = other.getDate("effectivedate");
        return effectiveDate != null && (otherEffectiveDate == null || effectiveDate.after(otherEffectiveDate));
    }

    /**
     * Items of a bill entry are in its details; other rows carry their own item.
     */
    static List<Long> getBizItemIds(DynamicObject entry) {
        List<Long> bizItemIds = new ArrayList<>(4);
        // Example: a bill entry whose two details both use item 5 returns [5, 5]. Callers collect
        // the ids into sets, which removes the duplicate.
        if (SWCStringUtils.equals(entry.getDataEntityType().getName(), "hpdi_bizdatabillent")) {
            entry.getDynamicObjectCollection("entryentity").forEach(detail -> bizItemIds.add(detail.getLong("bizitem.id")));
        } else {
            bizItemIds.add(entry.getLong("bizitem.id"));
        }
        return bizItemIds;
    }

    /**
     * An empty original code falls back to the row's own bizdatacode; for example, an empty code
     * with bizdatacode X gives X.
     */
    static String getOriginalCode(DynamicObject entry) {
        String originalCode = entry.getString("originalbizdatacode");
        return SWCStringUtils.isEmpty(originalCode) ? entry.getString("bizdatacode") : originalCode;
    }
}
