/*
 * Returns the dynamic UI view for an activity as a map with data and success keys; only one
 * activity number gets a show form, with empty button and custom parameter collections.
 */
package kd.swc.hpdi.mservice;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.swc.hpdi.mservice.api.IShareService;

/**
 * 租户共享机制
 *
 */
public class ShareService implements IShareService {

    private static final Log logger = LogFactory.getLog(ShareService.class);

    /**
     * 按钮权限定制化，动态UI，多租户支持的接口，可用于获取动态UI
     * 
     * @param map
     *        参数map
     * @return 按钮视图map
     */
    @SuppressWarnings("unchecked")
    @Override
    public Map<String, Object> getButtonViewByActivityId(final Map<String, Object> map) {
        Map<String, Object> rpcResult = Maps.newHashMapWithExpectedSize(16);
        Map<String, Object> showInfoMap = Maps.newHashMapWithExpectedSize(16);
        try {
            // Parsed only as a check and discarded: a missing or non-numeric activityId throws
            // NumberFormatException, which the catch turns into success false with no data key.
            Long.valueOf(String.valueOf(map.get("activityId")));
            String activityNumber = String.valueOf(map.get("activityNumber"));
            // Any other activity number still returns success true, with an empty data map.
            if ("hpdi_summaryvbill".equals(activityNumber)) {
                // 申报单
                String showFormNum = "hpdi_sumvbillview_ssc";
                showInfoMap.put("showform", showFormNum);
                List<Map<String, Object>> buttonInfos = Lists.newArrayListWithCapacity(10);
                showInfoMap.put("buttons", buttonInfos);
                Map<String, Object> customParams = Maps.newHashMapWithExpectedSize(16);
                showInfoMap.put("customParams", customParams);
            }
            rpcResult.put("data", showInfoMap);
            rpcResult.put("success", Boolean.TRUE);
        } catch (Exception e) {
            // A null map also lands here, through the NullPointerException from map.get.
            logger.error("invoke hrcs IHRCSDataPermissionService error", e);
            rpcResult.put("success", Boolean.FALSE);
        }
        return rpcResult;
    }

}
