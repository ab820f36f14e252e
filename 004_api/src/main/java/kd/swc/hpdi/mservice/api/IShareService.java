package kd.swc.hpdi.mservice.api;

import java.util.Map;

/**
 * Parameters and results travel as untyped maps keyed by string.
 */
public interface IShareService {

    /**
     * 根据活动id获取页面
     * @param paramsMap 参数映射
     * @return 活动页面
     */
    Map<String, Object> getButtonViewByActivityId(Map<String, Object> paramsMap);

}
