/*
 * Implements the collaboration service entry points: syncing and rejecting business data,
 * consuming collaboration messages and running sub-API settings, each by delegating to a helper.
 * Only rejectBizData adds handling of its own, wrapping the call in a result map that starts as a
 * failure and is reset to failure on any exception.
 */
package kd.swc.hpdi.mservice;

import com.alibaba.fastjson.JSON;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.service.message.IHRMsgTplService;
import kd.hr.hbp.common.mservice.HRMServiceResult;
import kd.swc.hpdi.business.basedata.SubApiSettingHelper;
import kd.swc.hpdi.business.helper.BizDataHelper;
import kd.swc.hpdi.business.msgreceive.HPDICollaMsgServiceHelper;
import kd.swc.hpdi.mservice.api.IHPDIService;

/**
 * 云客协服务实现
 *
 */
public class HPDIService implements IHPDIService, IHRMsgTplService {

    private static final Log logger = LogFactory.getLog(HPDIService.class);

    /**
     * 同步业务数据服务
     * 
     * @param bizDataMessage
     *        bizdata数据
     */
    @Override
    public void synBizData(Map<String, Object> bizDataMessage) {
        // The second argument is a new map that is dropped afterwards, so anything the helper puts
        // there is not visible to the caller.
        BizDataHelper.updateBizData(bizDataMessage, new HashMap<>());
    }

    /**
     * 驳回业务数据
     * 
     * @param parameterList
     *        操作参数，多个
     */
    @Override
    public Map<String, Object> rejectBizData(List<Map<String, Object>> parameterList) {
        Map<String, Object> result = new HashMap<>();
        // Defaults to failure. The helper receives this same map, so the returned values are
        // whatever it leaves here, and an empty list returns this failure unchanged.
        result.put("success", Boolean.FALSE);
        result.put("errormsg", ResManager.loadKDString("调用异常", "HPDIService_0", "swc-hpdi-mservice", new Object[0]));
        try {
            logger.info("rejectBizData_start");
            logger.info(MessageFormat.format("rejectData_param_is_{0}", JSON.toJSONString(parameterList)));
            if (!CollectionUtils.isEmpty(parameterList)) {
                BizDataHelper.rejectBizData(result, parameterList);
            }
        } catch (Exception exception) {
            // Overwrites anything the helper already wrote, so a success written before the
            // exception is not returned.
            result.put("success", Boolean.FALSE);
            result.put("errormsg", ResManager.loadKDString("调用异常", "HPDIService_0", "swc-hpdi-mservice", new Object[0]));
            logger.error("rejectBizData is error", exception);
        }
        return result;
    }

    /**
     * 消费云客协互通的消息
     */
    @Override
    public HRMServiceResult consumerSaveMsg(DynamicObject msg) {
        return HPDICollaMsgServiceHelper.getInstance().consumerSaveMsg(msg);
    }

    /**
     * 执行子接口设置
     */
    @Override
    public Map<String, Object> executeSubApiSet(final Map<String, Object> param) {
        return SubApiSettingHelper.getInstance().executeSubApiSet(param);
    }

}
