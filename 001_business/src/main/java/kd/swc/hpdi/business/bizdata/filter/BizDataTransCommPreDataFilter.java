/*
 * Loads the related business data for the entry list through BizDataHelper and stores it in the
 * query map under "relationDataMap", then calls the next filter. Later filters such as the
 * effective-date check read that map, so this filter must be registered before them.
 */
package kd.swc.hpdi.business.bizdata.filter;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.swc.hpdi.business.helper.BizDataHelper;

/**
 * <p>
 * <b>思路</b>：BizDataFilter扩展点，实现BizDataTransCommPreDataFilter业务逻辑
 * </p>
 * <p>
 * <b>场景</b>：补充查询关联业务数据，供后续过滤器使用
 * </p>
 *
 * @see IBizDataFilter
 */
public class BizDataTransCommPreDataFilter implements IBizDataFilter {

    private static final Log logger = LogFactory.getLog(BizDataTransCommPreDataFilter.class);

    @Override
    public void doFilter(Map<String, Object> queryMap, List<DynamicObject> bizDataList, IBizDataFilter filter,
                         Map<String, Map<String, Object>> responses) {
        doFilterCore(queryMap, bizDataList);
        filter.doFilter(queryMap, bizDataList, filter, responses);
    }

    private void doFilterCore(Map<String, Object> queryMap, List<DynamicObject> bizDataList) {
        logger.info("BizDataTransCommPreDataFilter...begin...bizDataList.size={}", bizDataList.size());
        // 补充查询关联业务数据
        Map<String, DynamicObject> relationDataMap = BizDataHelper.getRelationData(bizDataList);
        // Replaces any map already stored under this key for the rest of the chain.
        queryMap.put("relationDataMap", relationDataMap);
        logger.info("BizDataTransCommPreDataFilter...end...bizDataList.size={}", bizDataList.size());
    }
}
