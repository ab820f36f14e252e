/*
 * Runs an HCDM collaboration task through a remote service call and wraps the reply in a
 * ResponseDTO. execute first writes the application ids for the CDM business type into the
 * caller's own param map under "executeAppSet", so the caller sees that change. It then sends the
 * whole map to IHCDMCloudCollaService.executeCloudCollaTask. The reply maps an id to a per-item
 * result map. Code "200" is returned only when every item reports success; "500" is returned for
 * an empty reply, a failing item or any exception.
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
 * HCDM的任务协作执行服务（HCDM模块的协作任务需要在此实现执行）
 */
public class HCDMCloudCollaExecuteServiceImpl implements ICloudCollaExecuteService {
    private static final Log LOGGER = LogFactory.getLog(HCDMCloudCollaExecuteServiceImpl.class);

    @Override
    public ResponseDTO<Map<Long,Map<String,Object>>> execute(Map<String, Object> param) {
        // 合作执行的地方，产生的执行应用数据，设置到执行参数中。
        param.put("executeAppSet", PayRollActGrpHelper.getAppIds(SWCConstants.BUSINESSTYPE_CDM));

        // 调用HCDM中的服务
        try {
            // The unchecked cast assumes the remote method returns a map keyed by Long. A reply of
            // another shape fails with a ClassCastException, here or while iterating, and the
            // catch below returns it as "500".
            Map<Long, Map<String, Object>> result = (Map<Long, Map<String, Object>>) SWCMServiceUtils.invokeSWCService("hcdm", "IHCDMCloudCollaService", "executeCloudCollaTask", new Object[]{param});
            LOGGER.info("[colla] HCDMCloudCollaExecuteServiceImpl execute result = {}", SWCJSONUtils.toString(result));
            if(CollectionUtils.isEmpty(result)){
                return  new ResponseDTO<>("500", null,
                    ResManager.loadKDString("薪酬管理的协作任务返回结果为空。", "HCDMCloudCollaExecuteServiceImpl_0", "swc-hpdi-business"));
            }else {
                boolean isSuccess = true;
                String errorMsg = null;
                // The scan stops at the first item whose "success" flag is false or missing, and
                // that item's "msg" becomes the error text. Example: {1:{success:true},
                // 2:{success:false, msg:"x"}} gives "500" with the full result and "x".
                for(Map.Entry<Long, Map<String, Object>> longMapEntry:result.entrySet()){
                    Map<String, Object> resultMa = longMapEntry.getValue();
                    Boolean success = MapUtils.getBoolean(resultMa, "success", Boolean.FALSE);
                    if(!success){
                        isSuccess = false;
                        errorMsg = MapUtils.getString(resultMa, "msg");
                        break;
                    }
                }
                LOGGER.info("[colla] HCDMCloudCollaExecuteServiceImpl isSuccess = {} ,errorMsg ={}", isSuccess,errorMsg);
                if(!isSuccess){
                    return  new ResponseDTO<>("500", result, errorMsg);
                }
                return new ResponseDTO<>("200", result, null);
            }
        }catch (Exception ex){
            LOGGER.info("[colla] call hcdm mservice IHCSICloudCollaService.executeCloudCollaTask error.", ex);
            // The exception is not rethrown. Its message is returned with code "500" and no data.
            return  new ResponseDTO<>("500", null, ex.getMessage());
        }
    }

}
