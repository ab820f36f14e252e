/*
 * Runs an HSAS collaboration task through a remote service and turns its reply into a ResponseDTO.
 * execute puts the SAL business type's application ids into the given param map as
 * "executeAppSet", so the caller's map is modified. It then sends that map to
 * IHSASService.executeCloudCollaTask via invokeSWCService. Each returned entry must carry a true
 * "success" flag for the response to be "200". An empty reply, a failing entry or an exception
 * gives "500".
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
 * HSAS的任务协作执行服务（HSAS模块的协作任务需要在此实现执行）
 */
public class HSASCloudCollaExecuteServiceImpl implements ICloudCollaExecuteService {

    private static final Log LOGGER = LogFactory.getLog(HSASCloudCollaExecuteServiceImpl.class);
    @Override
    public ResponseDTO<Map<Long,Map<String,Object>>> execute(Map<String, Object> param) {
        // 合作执行的地方，产生的执行应用数据，设置到执行参数中。
        param.put("executeAppSet", PayRollActGrpHelper.getAppIds(SWCConstants.BUSINESSTYPE_SAL));

        // 调用HSAS中的服务
        try {
            // The returned object is cast without a check. A different shape raises a
            // ClassCastException that the catch block turns into "500".
            Map<Long, Map<String, Object>> result = (Map<Long, Map<String, Object>>) SWCMServiceUtils.invokeSWCService("hsas", "IHSASService", "executeCloudCollaTask", new Object[]{param});
            LOGGER.info("[colla] HSASCloudCollaExecuteServiceImpl execute result = {}", SWCJSONUtils.toString(result));
            if(CollectionUtils.isEmpty(result)){
                return  new ResponseDTO<>("500", null,
                    ResManager.loadKDString("薪资核算的协作任务返回结果为空。", "HSASCloudCollaExecuteServiceImpl_0", "swc-hpdi-business"));
            }else {
                boolean isSuccess = true;
                String errorMsg = null;
                // Checking ends at the first entry whose "success" is false or absent, and its
                // "msg" is kept as the error. Example: {5:{success:true}, 6:{msg:"y"}} yields
                // "500" with the result and "y", because the missing flag reads as false.
                for(Map.Entry<Long, Map<String, Object>> longMapEntry:result.entrySet()){
                    Map<String, Object> resultMa = longMapEntry.getValue();
                    Boolean success = MapUtils.getBoolean(resultMa, "success", Boolean.FALSE);
                    if(!success){
                        isSuccess = false;
                        errorMsg = MapUtils.getString(resultMa, "msg");
                        break;
                    }
                }
                LOGGER.info("[colla] HSASCloudCollaExecuteServiceImpl isSuccess = {} ,errorMsg ={}", isSuccess,errorMsg);
                if(!isSuccess){
                    return  new ResponseDTO<>("500", result, errorMsg);
                }
                return new ResponseDTO<>("200", result, null);
            }
        }catch (Exception ex){
            LOGGER.info("[colla] call hsas mservice IHCSICloudCollaService.executeCloudCollaTask error.", ex);
            // Exceptions are logged and not rethrown; the caller receives "500", no data and the
            // exception message.
            return  new ResponseDTO<>("500", null, ex.getMessage());
        }
    }
}
