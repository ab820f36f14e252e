package kd.swc.hpdi.mservice.api;

import java.util.List;
import java.util.Map;

/**
 * Parameters and results travel as untyped maps keyed by string.
 */
public interface IHPDIService {

    /**
     * 薪资核算回写业务数据状态
     * @param bizDataMessage 回写消息
     */
    void synBizData(Map<String, Object> bizDataMessage);

    /**
     * 驳回业务数据
     * @param parameterList 驳回参数
     * @return 处理结果
     */
    Map<String, Object> rejectBizData(List<Map<String, Object>> parameterList);

    /**
     * 执行子API配置
     * @param param 参数
     * @return 执行结果
     */
    Map<String, Object> executeSubApiSet(Map<String, Object> param);

}
