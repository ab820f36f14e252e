package kd.swc.hpdi.business.bizdata.filter;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * <p>
 * <b>思路：</b>BizDataFilter扩展点，实现撤回时的COD过滤
 * </p>
 * <p>
 * Pushed data may be withdrawn only while the pay-node window (COD) of its salary period is
 * open: each item group's periods are matched and their windows checked against now.
 * </p>
 */
public class BizDataCODFilter implements IBizDataFilter {

    private static final Log logger = LogFactory.getLog(BizDataCODFilter.class);

    @Override
    public void doFilter(Map<String, Object> queryMap, List<DynamicObject> bizDataList, IBizDataFilter filter,
                         Map<String, Map<String, Object>> responses) {
        logger.info("BizDataCODFilter...begin...bizDataList.size={}", bizDataList.size());
        BizDataCommonFilter.transSalaryCODValidate(queryMap, bizDataList, responses);
        filter.doFilter(queryMap, bizDataList, filter, responses);
    }
}
