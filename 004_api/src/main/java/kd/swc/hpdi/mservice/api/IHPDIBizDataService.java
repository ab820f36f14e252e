package kd.swc.hpdi.mservice.api;

import java.util.List;
import java.util.Map;

/**
 * Parameters and results travel as untyped maps keyed by string.
 */
public interface IHPDIBizDataService {

    /**
     * 获取业务项目组中已被使用的业务项目
     * @param params 参数
     * @return 已使用的业务项目
     */
    Map<String, Object> getUsedBizItemsFromBizItemGroup(Map<String, Object> params);

    /**
     * 保存业务数据
     * @param params 参数
     * @return 保存结果
     */
    Map<String, Object> saveBizData(Map<String, Object> params);

    /**
     * 变更业务数据的任职经历
     * @param param 参数
     * @return 处理结果
     */
    Map<String, Object> changeDepemp(Map<String, Object> param);

    /**
     * 更新业务数据
     * @param params 参数
     * @return 更新结果
     */
    Map<String, Object> updateBizData(List<Map<String, Object>> params);

}
