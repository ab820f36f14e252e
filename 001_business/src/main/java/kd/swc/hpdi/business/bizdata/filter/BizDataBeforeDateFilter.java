/*
 * Rejects business data whose effective date is on or before that of the latest already-pushed
 * data with the same item and empposorgrel, as found in the query map's "relationDataMap".
 * doFilter runs the check first and then hands the same arguments to the next filter. The map is
 * only read here, so it has to be filled earlier in the chain; without it nothing is rejected.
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

/**
 * <p>
 * <b>思路</b>：BizDataFilter扩展点，实现推送算薪前的生效日期过滤
 * </p>
 * <p>
 * <b>场景</b>：循环项数据不能在最新的已推送业务数据前插入
 * </p>
 * Uses the "relationDataMap" of BizDataTransCommPreDataFilter (latest pushed cyclic data of the
 * same item and person), so that filter runs before this one.
 */
public class BizDataBeforeDateFilter implements IBizDataFilter {

    @Override
    public void doFilter(Map<String, Object> queryMap, List<DynamicObject> bizDataList, IBizDataFilter filter,
                         Map<String, Map<String, Object>> responses) {
        doFilterCore(queryMap, bizDataList, responses);
        filter.doFilter(queryMap, bizDataList, filter, responses);
    }

    /**
     * A missing, non-map or empty relation map leaves nothing to compare with, so every data
     * passes this check.
     */
    @SuppressWarnings("unchecked")
    private void doFilterCore(Map<String, Object> queryMap, List<DynamicObject> bizDataList,
                              Map<String, Map<String, Object>> responses) {
        Object relationData = queryMap.get("relationDataMap");
        if (!(relationData instanceof Map) || ((Map<String, DynamicObject>) relationData).isEmpty()) {
            return;
        }
        Map<String, DynamicObject> relationDataMap = (Map<String, DynamicObject>) relationData;
        for (DynamicObject bizData : bizDataList) {
            // The key is bizitem id, an underscore, then empposorgrel id; for example, item 7 and
            // empposorgrel 12 give "7_12". It has to match the way relationDataMap was keyed, or
            // no data is ever found.
            DynamicObject latest = relationDataMap.get(bizData.getLong("bizitem.id") + "_"
                    + bizData.getLong("empposorgrel.id"));
            if (latest == null) {
                continue;
            }
            // If either date is missing, the data is not checked.
            Date effectiveDate = bizData.getDate("effectivedate");
            Date latestEffectiveDate = latest.getDate("effectivedate");
            // A start on or before the latest pushed data's start would insert before it.
            if (effectiveDate != null && latestEffectiveDate != null && effectiveDate.compareTo(latestEffectiveDate) <= 0) {
                String message = ResManager.loadKDString("循环项数据不能在最新的已存在业务数据前或中间插入（【人员属性】相同），业务数据识别号{0}",
                        "BizItemRepeatFilter_3", "swc-hpdi-business", new Object[0]);
                Map<String, Object> responseMap = new HashMap<>(4);
                // The message names the code of the latest pushed data, while the response is
                // keyed by the checked data's own code. A later put for the same code in responses
                // replaces this entry.
                responseMap.put("key_result_error_msg", MessageFormat.format(message, latest.getString("bizdatacode")));
                responseMap.put("key_present_error_msg", PresentErrorEnum.OTHER.getCode());
                responses.put(bizData.getString("bizdatacode"), responseMap);
            }
        }
    }
}
