/*
 * Rejects entries whose effective date does not fall after the end of a salary period already used
 * by their related original business data. It reads the relation map that an earlier filter stored
 * under "relationDataMap", keyed by business item id and employee position-org relation id. It
 * then asks BizDataHelper for the periods of the related codes and re-keys those periods from each
 * related code to the entry's own code. Finally it compares dates, and failed entries get an error
 * response keyed by bizdatacode before the next filter is called.
 */
package kd.swc.hpdi.business.bizdata.filter;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.swc.hpdi.business.bizdata.enums.PresentErrorEnum;
import kd.swc.hpdi.business.helper.BizDataHelper;
import kd.swc.hsbp.common.util.SWCObjectUtils;

import org.apache.commons.collections.MapUtils;

/**
 * <p>
 * <b>思路</b>：BizDataFilter扩展点，实现BizDataEffectiveDataUseFilter业务逻辑
 * </p>
 * <p>
 * <b>场景</b>：生效日期校验
 * </p>
 *
 * @see IBizDataFilter
 */
public class BizDataEffectiveDataUseFilter implements IBizDataFilter {

    private static final Log logger = LogFactory.getLog(BizDataEffectiveDataUseFilter.class);

    /**
     * filter入口
     *
     * @param queryMap        查询条件
     * @param bizDataList     过滤前的业务数据
     * @param filter          下一个过滤器
     * @param responses       响应对象
     */
    @Override
    public void doFilter(Map<String, Object> queryMap, List<DynamicObject> bizDataList, IBizDataFilter filter,
                         Map<String, Map<String, Object>> responses) {
        // 核心校验逻辑
        doFilterCore(queryMap, bizDataList, responses);
        // 调用下一个过滤器
        filter.doFilter(queryMap, bizDataList, filter, responses);
    }

    private void doFilterCore(Map<String, Object> queryMap, List<DynamicObject> bizDataList,
                              Map<String, Map<String, Object>> responses) {
        // 步骤1：获取查询条件map中的关联业务数据
        Map<String, DynamicObject> relationDataMap = (Map<String, DynamicObject>) queryMap.get("relationDataMap");
        // With no relation map stored, no entry is checked here.
        if (SWCObjectUtils.isEmpty(relationDataMap)) {
            return;
        }
        // 步骤2：查询已发放薪资核算的薪资期间对应最大时间
        // 2.1 组装原业务数据code，业务项目id参数
        List<Map<String, Object>> bizDataCodeList = new ArrayList<>(10);
        Map<String, String> relatedCodeMap = new HashMap<>(16);
        for (DynamicObject bizData : bizDataList) {
            // The key matches the relation map's format: bizitem id 11 and relation id 22 give
            // "11_22". Entries with no related record are left out of the period query.
            String key = bizData.getLong("bizitem.id") + "_"
                    + bizData.getLong("empposorgrel.id");
            DynamicObject relationData = relationDataMap.get(key);
            if (SWCObjectUtils.isEmpty(relationData)) {
                continue;
            }
            Map<String, Object> bizDataCodeMap = new HashMap<>(4);
            bizDataCodeMap.put("bizdatacode", relationData.getString("bizdatacode"));
            bizDataCodeMap.put("bizitemid", bizData.getLong("bizitem.id"));
            bizDataCodeList.add(bizDataCodeMap);
            // Maps the entry's own code to its related original code; this map translates period
            // results back to entry codes after the query.
            relatedCodeMap.put(bizData.getString("bizdatacode"), relationData.getString("bizdatacode"));
        }
        // 2.2 查询薪资期间的值
        Map<String, Object> salaryPeriodMap;
        boolean isSkip = false;
        try {
            salaryPeriodMap = BizDataHelper.getSalaryPeriod(bizDataCodeList);
        } catch (KDBizException exception) {
            logger.error("BizDataEffectiveDataUseFilter-doFilter:getSalaryPeriod exception. Exception:", exception);
            // A failed period query marks every entry in the list with the query-exception message
            // and ends this filter's check; doFilter still calls the next filter.
            BizDataCommonFilter.setErrorMsgWhenQuerySalaryPeriodException(bizDataList, responses);
            salaryPeriodMap = null;
            isSkip = true;
        }
        // 步骤3：比较生效日期和薪资期间对应最大时间
        if (isSkip) {
            return;
        }
        // If periodResult is not a Map, salaryPeriodMap goes on unchanged and validatePeriod
        // ignores it for the same reason.
        if (MapUtils.isNotEmpty(salaryPeriodMap) && salaryPeriodMap.get("periodResult") instanceof Map) {
            Map<String, DynamicObject> periodResult = (Map<String, DynamicObject>) salaryPeriodMap.get("periodResult");
            Map<String, DynamicObject> entryPeriodResult = new HashMap<>(16);
            // periodResult is keyed by related codes; this loop rebuilds it keyed by entry codes
            // and drops entries whose related code has no period.
            for (Map.Entry<String, String> entry : relatedCodeMap.entrySet()) {
                DynamicObject period = periodResult.get(entry.getValue());
                if (period != null) {
                    entryPeriodResult.put(entry.getKey(), period);
                }
            }
            // The result is copied before periodResult is replaced, so the map returned by the
            // helper is left as it was.
            salaryPeriodMap = new HashMap<>(salaryPeriodMap);
            salaryPeriodMap.put("periodResult", entryPeriodResult);
        }
        validatePeriod(salaryPeriodMap, bizDataList, responses);
    }

    /**
     * 薪资期间校验
     *
     * @param salaryPeriodMap 参数
     * @param bizDataList 业务数据
     * @param responses 响应对象
     */
    private void validatePeriod(Map<String, Object> salaryPeriodMap, List<DynamicObject> bizDataList,
                                Map<String, Map<String, Object>> responses) {
        if (MapUtils.isNotEmpty(salaryPeriodMap) && salaryPeriodMap.get("periodResult")
                instanceof Map) {
            Map<String, DynamicObject> bizDataCodePeriod = (Map<String, DynamicObject>) salaryPeriodMap.get("periodResult");
            logger.info(MessageFormat.format("BizDataEffectiveDataUseFilter-validatePeriod:bizDataCodePeriod is {0}",
                    bizDataCodePeriod.keySet()));
            if (MapUtils.isEmpty(bizDataCodePeriod)) {
                return;
            }
            // 校验生效日期
            String response = ResManager.loadKDString("关联原业务数据薪资期间已被使用",
                    "BizDataEffectiveDataUseFilter_0",
                    "swc-hpdi-business", new Object[0]);
            for (DynamicObject bizData : bizDataList) {
                String bizDataCode = bizData.getString("bizdatacode");
                DynamicObject period = bizDataCodePeriod.get(bizDataCode);
                if (SWCObjectUtils.isEmpty(period)) {
                    continue;
                }
                Date effectiveDate = bizData.getDate("effectivedate");
                Date periodEndDate = period.getDate("enddate");
                // An effective date on or before the period end date fails. An effective date
                // equal to the end date makes after() false and is flagged, while one a day later
                // passes.
                if (!effectiveDate.after(periodEndDate)) {
                    Map<String, Object> responseMap = new HashMap<>(4);
                    responseMap.put("key_result_error_msg", response);
                    responseMap.put("key_present_error_msg", PresentErrorEnum.OTHER.getCode());
                    responses.put(bizDataCode, responseMap);
                }
            }
        }
    }
}
