/*
 * Runs registered filters one at a time by re-entry. Each call removes entries that already carry
 * an error message, takes the filter at index, advances index and invokes that filter. The invoked
 * filter then calls back through the filter argument it received, so the caller must pass the
 * chain itself as that argument for the sequence to continue. index is never reset, so one
 * instance walks its list once.
 */
package kd.swc.hpdi.business.bizdata.filter;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCListUtils;

import org.apache.commons.collections.MapUtils;

/**
 * <p>
 * <b>思路</b>：BizDataFilter扩展点，实现BizDataFilterChain业务逻辑
 * </p>
 * <p>
 * <b>场景</b>：获取业务数据之后对业务数据业务逻辑过滤场景
 * </p>
 *
 * @see IBizDataFilter
 */
public class BizDataFilterChain implements IBizDataFilter {

    private static Log logger = LogFactory.getLog(BizDataFilterChain.class);

    /**
     * Position of the next filter to run; it is shared by every nested call on this instance.
     */
    private int index = 0;

    private List<IBizDataFilter> filterList = new ArrayList<>();

    @Override
    public void doFilter(Map<String, Object> queryMap, List<DynamicObject> bizDataList,
                         IBizDataFilter filter, Map<String, Map<String, Object>> responses) {
        // Once index has passed the last filter, or nothing was added, the call returns and the
        // sequence ends.
        if (CollectionUtils.isEmpty(filterList) || index >= filterList.size()) {
            return;
        }
        Iterator<DynamicObject> bizDataBillEntriesIterator = bizDataList.iterator();
        while (bizDataBillEntriesIterator.hasNext()) {
            DynamicObject bizDataBillEntry = bizDataBillEntriesIterator.next();
            String bizDataCode = bizDataBillEntry.getString("bizdatacode");
            Map<String, Object> responseMap = responses.get(bizDataCode);
            // keyResultErrorMsg不为null,说明在上一个过滤器校验中已经有错误
            if (MapUtils.isNotEmpty(responseMap) && responseMap.get("key_result_error_msg") != null) {
                // Removal goes through the iterator and changes the caller's list in place. The
                // list must therefore be modifiable, and later filters see only entries that are
                // still passing.
                bizDataBillEntriesIterator.remove();
            }
        }
        // When every entry has failed, the remaining filters are not run.
        if (SWCListUtils.isEmpty(bizDataList)) {
            return;
        }
        IBizDataFilter filterNext = filterList.get(index++);
        Date beginTime = new Date();
        filterNext.doFilter(queryMap, bizDataList, filter, responses);
        Date endTime = new Date();
        // The invoked filter calls the chain again before returning, so this time covers that
        // filter and every filter after it; 200 ms or more is logged.
        long diff = endTime.getTime() - beginTime.getTime();
        if (diff >= 200) {
            logger.info("{}...longdealtime...diff={}...begin={}...end={}",
                    new Object[] { filterNext.getClass().getName(), diff,
                            SWCDateTimeUtils.format(beginTime, "yyyy-MM-dd HH:mm:ss:SSSS"),
                            SWCDateTimeUtils.format(endTime, "yyyy-MM-dd HH:mm:ss:SSSS") });
        }
    }

    public void addFilter(IBizDataFilter filter) {
        filterList.add(filter);
    }
}
