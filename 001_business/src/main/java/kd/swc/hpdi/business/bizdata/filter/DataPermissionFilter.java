/*
 * Runs the permission check through BizDataCommonFilter.validatePermission, which receives the
 * shared responses map, then passes the unchanged arguments to the next filter.
 */
package kd.swc.hpdi.business.bizdata.filter;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 从excel中获取到的工号大于所能看到的人员范围初步校验过滤器
 *
 */
public class DataPermissionFilter implements IBizDataFilter {

    @Override
    public void doFilter(Map<String, Object> queryMap, List<DynamicObject> bizDataBillEntries, IBizDataFilter filter, Map<String, Map<String, Object>> responses) {
        doFilterCore(queryMap, bizDataBillEntries, responses);
        filter.doFilter(queryMap, bizDataBillEntries, filter, responses);
    }

    private void doFilterCore(Map<String, Object> queryMap, List<DynamicObject> bizDataBillEntries, Map<String, Map<String, Object>> responses) {
        // Holds no state; all work is delegated with the same entries and responses.
        BizDataCommonFilter.validatePermission(responses,bizDataBillEntries);
    }

}
