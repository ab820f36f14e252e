/*
 * Runs the shared permission check over the bill entries, which writes any failures into
 * responses, then calls the next filter with the same arguments. queryMap is not read by this
 * step.
 */
package kd.swc.hpdi.business.bizdata.filter;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 业务数据单据 提交更新失效日期 一期权限校验
 */
public class UEDDataPermissionFilter implements IBizDataFilter {
    @Override
    public void doFilter(Map<String, Object> queryMap, List<DynamicObject> bizDataBillEntries, IBizDataFilter filter, Map<String, Map<String, Object>> responses) {
        doFilterCore(queryMap, bizDataBillEntries, responses);
        // Delegation happens after the check even when responses already hold errors.
        filter.doFilter(queryMap, bizDataBillEntries, filter, responses);
    }

    private void doFilterCore(Map<String, Object> queryMap, List<DynamicObject> bizDataBillEntries, Map<String, Map<String, Object>> responses) {
        BizDataCommonFilter.validatePermission(responses, bizDataBillEntries);
    }
}
