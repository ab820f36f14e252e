/*
 * Flags entries whose bizdatacode already appears in the business data operation log with the
 * transfer-to-salary-file operation type. Each such entry gets a "has modified" error response,
 * and then the next filter is called. One query covers all codes in the list.
 */
package kd.swc.hpdi.business.bizdata.filter;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hpdi.business.HPDIResMgrBusiness;
import kd.swc.hpdi.business.bizdata.enums.PresentErrorEnum;
import kd.swc.hpdi.business.helper.HPDIDataServiceHelper;
import kd.swc.hsbp.common.enums.BizDataOperateEnum;
import kd.swc.hsbp.common.util.SWCArrayUtils;

/**
 * <p>
 * <b>思路</b>：BizDataFilter扩展点，实现BizDataOperateFilter业务逻辑
 * </p>
 */
public class BizDataOperateFilter implements IBizDataFilter {

    /**
     * 校验原业务数据是否被修改过
     *
     * @param queryMap          查询条件
     * @param bizDataList       过滤前的业务数据
     * @param filter            下一个过滤器
     * @param responses         响应map
     */
    @Override
    public void doFilter(Map<String, Object> queryMap, List<DynamicObject> bizDataList, IBizDataFilter filter,
                         Map<String, Map<String, Object>> responses) {

        List<String> bizDataCodes = bizDataList.stream()
                .map(bizData -> bizData.getString("bizdatacode")).collect(Collectors.toList());
        // An "in" condition on every code plus the operation type; only bizdatacode is read from
        // the results to build the match set.
        QFilter logFilter = new QFilter("bizdatacode", "in", bizDataCodes);
        logFilter.and("operatetype", "=", BizDataOperateEnum.OPERATE_TRANS_SALARYFILE.getCode());
        DynamicObject[] bizDataOperateLogArr = HPDIDataServiceHelper.HPDI_BIZDATAOPERATELOG_HELPER.query(
                "id, bizdatacode", new QFilter[]{logFilter});
        if (!SWCArrayUtils.isEmpty(bizDataOperateLogArr)) {
            // Collected into a set, so two log rows for code "X" still flag entry "X" once, with
            // one response.
            Set<String> bizDataCodeSet = Arrays.stream(bizDataOperateLogArr)
                    .map(dy -> dy.getString("bizdatacode"))
                    .collect(Collectors.toSet());
            for (DynamicObject bizData : bizDataList) {
                if (!bizDataCodeSet.contains(bizData.getString("bizdatacode"))) {
                    continue;
                }
                Map<String, Object> responseMap = new HashMap<>(16);
                responseMap.put("key_result_error_msg", HPDIResMgrBusiness.getMsgOfBizDataHasModified());
                responseMap.put("key_present_error_msg", PresentErrorEnum.OTHER.getCode());
                responses.put(bizData.getString("bizdatacode"), responseMap);
            }
        }

        // Called whether or not anything matched, so the chain continues from this filter in both
        // cases.
        filter.doFilter(queryMap, bizDataList, filter, responses);
    }
}
