/*
 * Runs the common COD validation for information change history entries one business item group at
 * a time. For each group it writes the group object and a per-code map of derived expiry dates
 * into the shared query map, then calls BizDataCommonFilter.validateCOD. Each group's values
 * therefore replace the previous group's before its validation. As a request provider it supplies
 * a query map with billtype "2". The next filter runs after all groups.
 */
package kd.swc.hpdi.business.bizdata.filter;

import com.google.common.collect.Maps;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.util.CollectionUtils;
import kd.swc.hpdi.business.helper.HPDIDataServiceHelper;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;

/**
 * <p>
 * <b>思路：</b>BizDataFilter扩展点，实现信息变更历史登记COD过滤
 * </p>
 */
public class BizDataUpdateCODFilter implements IBizDataFilter, IBizDataFilterRequest {

    private static final Log logger = LogFactory.getLog(BizDataUpdateCODFilter.class);


    @Override
    public void doFilter(Map<String, Object> queryMap, List<DynamicObject> bizDataList, IBizDataFilter filter,
                         Map<String, Map<String, Object>> responses) {

        // Entries are grouped by business item group id, so each validateCOD call sees only one
        // group's entries.
        Map<Long, List<DynamicObject>> bizItemGroupMap = bizDataList.stream()
                .collect(Collectors.groupingBy(bizData -> bizData.getLong("bizitemgroup.id")));
        for (List<DynamicObject> classifiedBizDataList : bizItemGroupMap.values()) {
            // All entries in a group share the group id, so the first entry's group object stands
            // for the whole group.
            DynamicObject bizItemGroup = (classifiedBizDataList.get(0)).getDynamicObject("bizitemgroup");
            logger.info(MessageFormat.format("BizDataUpdateCODFilter bizItemGroupId is:{0}",
                    bizItemGroup == null ? "null" : bizItemGroup.getLong("id")));
            queryMap.put("bizitemgroup", bizItemGroup);
            // Overwritten for every group; validateCOD has to read it during this call.
            queryMap.put("BizDataUpdateCODFilter_expirydate",
                    getDateByUpdateType(classifiedBizDataList));

            //  校验信息变更历史登记表COD
            BizDataCommonFilter.validateCOD(queryMap, classifiedBizDataList, responses);
        }

        // 调用下一个过滤器
        filter.doFilter(queryMap, bizDataList, filter, responses);
    }

    @Override
    public Map<String, Object> getQueryMap(List<DynamicObject> bizDataList) {
        Map<String, Object> queryMap = new HashMap<>(1);
        queryMap.put("billtype", "2");
        return queryMap;
    }

    private Map<String, Date> getDateByUpdateType(List<DynamicObject> bizDataList) {
        //收集业务数据编码
        List<String> bizDataCodes = new ArrayList<>(bizDataList.size());
        bizDataList.forEach(bizData -> bizDataCodes.add(bizData.getString("bizdatacode")));

        //查询原业务数据，按原失效日期与提报的失效日期计算新日期
        QFilter bizDataCodeFilter = new QFilter("bizdatacode", "in", bizDataCodes);
        // Original records are those with billtype "1"; when one code matches several records, the
        // first one is kept.
        QFilter typeFilter = new QFilter("billtype", "=", "1");
        DynamicObjectCollection bizDataListFromDB = HPDIDataServiceHelper.HPDI_BIZDATA_HELPER.queryOriginalCollection(
                "id,bizdatacode,expirydate",
                new QFilter[]{bizDataCodeFilter, typeFilter});
        if (CollectionUtils.isEmpty(bizDataListFromDB)) {
            // With no originals found, an empty map is returned and no code gets a derived date.
            return new HashMap<>(1);
        }
        Map<String, DynamicObject> bizDataMap = bizDataListFromDB.stream()
                .collect(Collectors.toMap(bizData -> bizData.getString("bizdatacode"), Function.identity(), (key1, key2) -> key1));

        //计算各业务数据的日期
        Map<String, Date> bizDataCodeAndDateMap = Maps.newHashMapWithExpectedSize(bizDataList.size());
        for (DynamicObject bizData : bizDataList) {
            String bizDataCode = bizData.getString("bizdatacode");
            DynamicObject bizDataFromDB = bizDataMap.get(bizDataCode);
            Date expiryDateFromDB = bizDataFromDB == null ? null : bizDataFromDB.getDate("expirydate");
            Date expiryDate = bizData.getDate("expirydate");
            Date newExpiryDate;
            // The new date is the earlier of the submitted and original expiry dates plus one day.
            // Submitted day 10 against original day 20 gives day 11, and submitted day 20 against
            // day 10 also gives day 11. Equal dates use the original, a missing original uses the
            // submitted date, and no submitted date gives null.
            if (expiryDate == null) {
                newExpiryDate = null;
            } else if ( (expiryDateFromDB == null) || expiryDate.before(expiryDateFromDB)) {
                newExpiryDate = SWCDateTimeUtils.addDay(expiryDate, 1L);
            } else {
                newExpiryDate = SWCDateTimeUtils.addDay(expiryDateFromDB, 1L);
            }
            bizDataCodeAndDateMap.put(bizDataCode, newExpiryDate);
        }
        return bizDataCodeAndDateMap;
    }
}
