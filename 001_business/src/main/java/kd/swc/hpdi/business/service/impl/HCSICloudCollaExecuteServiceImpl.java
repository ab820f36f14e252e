/*
 * Runs an HCSI collaboration task remotely and reports the outcome as a ResponseDTO. Before the
 * call, execute adds the CSI business type's application ids to the caller's param map under
 * "executeAppSet", changing that map in place. It then passes the map to
 * IHCSICloudCollaService.executeCloudCollaTask through invokeSITService. The per-id result maps
 * are checked for success. Any failure, an empty reply or a thrown exception yields "500"; only an
 * all-successful reply yields "200".
 */
package kd.swc.hpdi.business.service.impl;

import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.swc.hpdi.business.cloudcolla.PayRollActGrpHelper;
import kd.swc.hpdi.business.service.ICloudCollaExecuteService;
import kd.swc.hpdi.common.entity.ResponseDTO;
import kd.swc.hsbp.common.constants.SWCConstants;
import kd.swc.hsbp.common.util.SWCJSONUtils;
import kd.swc.hsbp.common.util.SWCMServiceUtils;

import org.apache.commons.collections4.MapUtils;

/**
 * HCSI的任务协作执行服务（HCSI模块的协作任务需要在此实现执行）
 */
public class HCSICloudCollaExecuteServiceImpl implements ICloudCollaExecuteService {
    private static final Log LOGGER = LogFactory.getLog(HCSICloudCollaExecuteServiceImpl.class);
    @Override
    public ResponseDTO<Map<Long,Map<String,Object>>> execute(Map<String, Object> param) {
        // 合作执行的地方，产生的执行应用数据，设置到执行参数中。
        param.put("executeAppSet", PayRollActGrpHelper.getAppIds(SWCConstants.BUSINESSTYPE_CSI));

        // 调用HCSIService服务
        try {
            // The cast is unchecked. If the remote side returns another shape, the resulting
            // ClassCastException is caught below and answered with "500".
            Map<Long, Map<String, Object>> result = (Map<Long, Map<String, Object>>) SWCMServiceUtils.invokeSITService("hcsi", "IHCSICloudCollaService", "executeCloudCollaTask", new Object[]{param});
            LOGGER.info("[colla] HCSICloudCollaExecuteServiceImpl execute result = {}", SWCJSONUtils.toString(result));
            if(CollectionUtils.isEmpty(result)){
                return  new ResponseDTO<>("500", null,
                    ResManager.loadKDString("社保的协作任务返回结果为空。", "HCSICloudCollaExecuteServiceImpl_0", "swc-hpdi-business"));
            }
            else {
                boolean isSuccess = true;
                String errorMsg = null;
                // A missing "success" key counts as failure. The loop stops at the first failing
                // entry in map iteration order, and only that entry's "msg" is reported. Example:
                // two entries, the second with success false and msg "x", give "500" carrying the
                // whole result and "x".
                for(Map.Entry<Long, Map<String, Object>> longMapEntry:result.entrySet()){
                    Map<String, Object> resultMa = longMapEntry.getValue();
                    Boolean success = MapUtils.getBoolean(resultMa, "success", Boolean.FALSE);
                    if(!success){
                        isSuccess = false;
                        errorMsg = MapUtils.getString(resultMa, "msg");
                        break;
                    }
                }
                LOGGER.info("[colla] HCSICloudCollaExecuteServiceImpl isSuccess = {} ,errorMsg ={}", isSuccess,errorMsg);
                if(!isSuccess){
                    return  new ResponseDTO<>("500", result, errorMsg);
                }
                return new ResponseDTO<>("200", result, null);
            }
        }catch (Exception ex){
            LOGGER.info("[colla] call hcsi mservice IHCSICloudCollaService.executeCloudCollaTask error.", ex);
            // Any exception from the call or the checks ends here: it is logged and returned as
            // "500" with its message and no result.
            return  new ResponseDTO<>("500", null, ex.getMessage());
        }
    }
}
