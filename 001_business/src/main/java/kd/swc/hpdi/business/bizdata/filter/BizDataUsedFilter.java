/*
 * Checks, before pushed business data is withdrawn, whether payroll has already used it, then
 * passes the same arguments on to the filter it was given. The records are reloaded by id to get
 * their code and business item. These are sent to HPDIServiceUtils.queryUsageCount as one request,
 * and results whose usage period is -1 are ignored. For each reloaded record whose code has a
 * positive usage count, the response map, with an error message added, is stored in the shared
 * responses map under that code.
 */
package kd.swc.hpdi.business.bizdata.filter;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.swc.hpdi.business.helper.HPDIDataServiceHelper;
import kd.swc.hpdi.business.util.HPDIServiceUtils;
import kd.swc.hsbp.common.util.SWCListUtils;

import org.apache.commons.collections.MapUtils;

/**
 * 撤回时验证已用数据
 */
public class BizDataUsedFilter implements IBizDataFilter{

    private static final Log logger = LogFactory.getLog(BizDataUsedFilter.class);

    @Override
    public void doFilter(Map<String, Object> queryMap, List<DynamicObject> bizDataList, IBizDataFilter filter,Map<String,Map<String,Object>> responses) {
        // Only the ids are collected here; the code and business item are read from the fresh
        // query below rather than from the passed objects.
        List<Long> bizDataIds = new ArrayList<>(bizDataList.size());
        bizDataList.forEach(bizData->{
            bizDataIds.add(bizData.getLong("id"));
        });
        QFilter qFilter = new QFilter("id","in",bizDataIds);
        DynamicObject[] rollBackBizDataArray = HPDIDataServiceHelper.HPDI_BIZDATA_HELPER.query("bizdatacode,bizitem",new QFilter[]{qFilter});
        List<Map<String,Object>> paramList = new ArrayList<>(rollBackBizDataArray.length);
        for(DynamicObject rollBackBizData:rollBackBizDataArray){
            Map<String,Object> paramMap = Maps.newHashMapWithExpectedSize(2);
            paramMap.put("bizdatacode",rollBackBizData.getString("bizdatacode"));
            paramMap.put("bizitemid",rollBackBizData.getLong("bizitem.id"));
            paramList.add(paramMap);
        }

        Map<String,Object> reqMap = Maps.newHashMapWithExpectedSize(2);
        // The request names the calling system as hpdi and carries one code/item pair per reloaded
        // record.
        reqMap.put("opsystem","hpdi");
        reqMap.put("data",paramList);
        Map<String, Object> responseMap;
        try {
            responseMap = HPDIServiceUtils.queryUsageCount(reqMap);
        } catch (KDBizException exception) {
            logger.error("BizDataUsedFilter queryUsageCount() exception:", exception);
            // A failed usage query is logged and rethrown, wrapped with its message, so this
            // method ends before the next filter is called.
            throw new KDBizException(exception, new ErrorCode("", exception.getMessage()));
        }

        logger.info("hpdi-BizDataUsedFilter queryUsageCount result is {}", JSON.toJSONString(responseMap));

        if(MapUtils.isNotEmpty(responseMap) && responseMap.get("result") != null){
            List<Map<String,Object>> resultList = (List<Map<String, Object>>) responseMap.get("result");
            //usageperiod为-1的记录当前仍可进行撤回，所以只做非-1时的使用判断

            List<Map<String,Object>> haveUsagePeriodList = resultList.stream().filter(map -> {
                Object usagePeriod = map.get("usageperiod");
                if (usagePeriod instanceof Integer && ((Integer) usagePeriod) == -1) {
                    return false;
                }
                return true;
            }).collect(Collectors.toList());


            if(!SWCListUtils.isEmpty(haveUsagePeriodList)){
                // Maps each code to its usage count; if a code appears twice, the later entry
                // wins, e.g. counts 0 then 3 for one code give 3.
                Map<Object, Object> usageCountMap = haveUsagePeriodList.stream().collect(Collectors.toMap(map -> map.get("bizdatacode"), map -> map.get("usagecount"), (key1, key2) -> key2));
                for(DynamicObject rollBackBizData:rollBackBizDataArray){
                    Object usageCount = usageCountMap.get(rollBackBizData.get("bizdatacode"));
                    // Only a count above zero blocks withdrawal; a code absent from the filtered
                    // results, such as one whose usage period was -1, is not added to responses.
                    if(usageCount != null && (int)usageCount > 0){
                        responseMap.put("key_result_error_msg", ResManager.loadKDString("撤回失败,只能撤回未使用的已推送算薪的数据", "BizDataUsedFilter_1", "swc-hpdi-business", new Object[0]));
                        responses.put(rollBackBizData.getString("bizdatacode"),responseMap);
                    }
                }
            }
        }

        // Reached in every case without an exception, after marking, so the next filter sees
        // responses with these entries already added.
        filter.doFilter(queryMap,bizDataList,filter,responses);
    }
}
