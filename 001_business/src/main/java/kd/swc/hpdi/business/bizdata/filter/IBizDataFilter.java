package kd.swc.hpdi.business.bizdata.filter;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * One check of a business data filter chain. A filter records its errors in responses, keyed by
 * bizdatacode ("key_result_error_msg", optionally "key_present_error_msg"), and then calls
 * filter.doFilter to go on with the chain.
 */
public interface IBizDataFilter {

    void doFilter(Map<String, Object> queryMap, List<DynamicObject> bizDataList, IBizDataFilter filter,
        Map<String, Map<String, Object>> responses);
}
