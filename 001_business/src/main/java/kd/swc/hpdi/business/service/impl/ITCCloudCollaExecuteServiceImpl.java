/*
 * Runs an ITC tax collaboration task remotely, but only after confirming that the tax calculation
 * service is enabled for CHINA_COUNTRY_ID. execute first writes the TAX business type's
 * application ids into the caller's param map as "executeAppSet", then checks the enable status.
 * If the service is off, it returns "500" without calling anything remote. Otherwise it sends the
 * map to IITCCloudCollaService.executeCloudCollaTask via invokeSITService. The reply is judged the
 * same way as in the other collaboration services: every entry must report success for "200".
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
import kd.swc.hsbp.business.taxservice.TaxCalServiceHelper;
import kd.swc.hsbp.common.constants.SWCConstants;
import kd.swc.hsbp.common.util.SWCJSONUtils;
import kd.swc.hsbp.common.util.SWCMServiceUtils;

import org.apache.commons.collections4.MapUtils;

/**
 * ITC（TAX中国）的任务协作执行服务（ITC模块的协作任务需要在此实现执行）
 */
public class ITCCloudCollaExecuteServiceImpl implements ICloudCollaExecuteService {

    private static final Log LOGGER = LogFactory.getLog(ITCCloudCollaExecuteServiceImpl.class);
    /**
     * This id is the only country whose tax-enable status is checked before the task runs.
     */
    public static final long CHINA_COUNTRY_ID = 1000001L;
    @Override
    public ResponseDTO<Map<Long,Map<String,Object>>> execute(Map<String, Object> param) {
        // 合作执行的地方，产生的执行应用数据，设置到执行参数中。
        param.put("executeAppSet", PayRollActGrpHelper.getAppIds(SWCConstants.BUSINESSTYPE_TAX));

        // 判断中国个税云是否启用。
        boolean isChinaTaxEnabled = TaxCalServiceHelper.getTaxCalEnableStatusByCountryId(CHINA_COUNTRY_ID);
        // The param map already holds "executeAppSet" at this point, even when the early return is
        // taken.
        if(!isChinaTaxEnabled){
            return  new ResponseDTO<>("500", null,
                ResManager.loadKDString("未启用中国的个税云计算服务。", "TAXCloudCollaExecuteServiceImpl_0", "swc-hpdi-business"));
        }

        // 调用ITC中的服务
        try {
            // The result is cast without a check. Any ClassCastException it causes is caught below
            // and reported as "500".
            Map<Long, Map<String, Object>> result = (Map<Long, Map<String, Object>>) SWCMServiceUtils.invokeSITService("itc", "IITCCloudCollaService", "executeCloudCollaTask", new Object[]{param});
            LOGGER.info("[colla] ITCCloudCollaExecuteServiceImpl execute result = {}", SWCJSONUtils.toString(result));
            if(CollectionUtils.isEmpty(result)){
                return  new ResponseDTO<>("500", null,
                    ResManager.loadKDString("个税的协作任务返回结果为空。", "ITCCloudCollaExecuteServiceImpl_0", "swc-hpdi-business"));
            }else {
                boolean isSuccess = true;
                String errorMsg = null;
                // The first entry, in iteration order, whose "success" flag is false or missing
                // ends the loop and supplies "msg". Example: {1:{success:false, msg:"z"}} gives
                // "500" with the result and "z". An all-true reply falls through to "200".
                for(Map.Entry<Long, Map<String, Object>> longMapEntry:result.entrySet()){
                    Map<String, Object> resultMa = longMapEntry.getValue();
                    Boolean success = MapUtils.getBoolean(resultMa, "success", Boolean.FALSE);
                    if(!success){
                        isSuccess = false;
                        errorMsg = MapUtils.getString(resultMa, "msg");
                        break;
                    }
                }
                LOGGER.info("[colla] ITCCloudCollaExecuteServiceImpl isSuccess = {} ,errorMsg ={}", isSuccess,errorMsg);
                if(!isSuccess){
                    return  new ResponseDTO<>("500", result, errorMsg);
                }
                return new ResponseDTO<>("200", result, null);
            }
        }catch (Exception ex){
            LOGGER.info("[colla] call itc mservice IHCSICloudCollaService.executeCloudCollaTask error.", ex);
            // The exception is swallowed after logging and returned as "500" with its message. The
            // enable check above runs outside this try.
            return  new ResponseDTO<>("500", null, ex.getMessage());
        }
    }

}
