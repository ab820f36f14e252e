/*
 * Updates the income tax file's employment history after a revision, but only for
 * hrpi_empposorgrel; any other entity number returns 200 at once without a remote call. For that
 * entity, it sends the entity number and personId to the iit ITaxFileReviseService.taxFileRevise
 * service. Any returned code other than 200 is treated as failure.
 */
package kd.swc.hpdi.business.service.impl;

import com.alibaba.fastjson.JSON;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.swc.hpdi.business.service.IEmpInfoReviseTask;
import kd.swc.hpdi.common.entity.ResponseDTO;
import kd.swc.hsbp.common.util.SWCMServiceUtils;

import org.apache.commons.collections4.MapUtils;

/**
 * <p>
 * 个税档案任职经历更新
 * <pre/>
 */
public class EmpInfoReviseTaxFileTaskImpl implements IEmpInfoReviseTask {
    private static final Log LOGGER = LogFactory.getLog(EmpInfoReviseTaxFileTaskImpl.class);
    @Override
    public ResponseDTO<String> execute(String reviseNumber, Map<String, Object> param) {
        try {
            if (!"hrpi_empposorgrel".equals(reviseNumber)) {
                return new ResponseDTO<>("200", null, null);
            }
            Map<Object, Object> params = new HashMap<>(16);
            params.put("reviseNumber", reviseNumber);
            // personId is null when absent or not numeric, and is passed on as it is.
            params.put("personId", MapUtils.getLong(param, "personId"));

            Map<String, Object> result = (Map<String, Object>) SWCMServiceUtils.invokeSITService("iit", "ITaxFileReviseService",
                    "taxFileRevise", new Object[]{params});

            // A null result or a missing code defaults to 500, so either is reported as a failure
            // with the service's errorMsg.
            String code = MapUtils.getString(result, "code", "500");
            if (!"200".equals(code)) {
                String errorMsg = ResManager.loadKDString("个税档案任职经历更新失败：{0}", "EmpInfoReviseTaxFileTaskImpl_0", "swc-hpdi-business", MapUtils.getString(result, "errorMsg"));
                LOGGER.info("[revise] request ITaxFileReviseService.taxFileRevise result error.,result = {}", JSON.toJSON(result));
                return new ResponseDTO<>("500", null, errorMsg);
            }

        } catch (Exception ex) {
            // Exceptions, including a result that cannot be cast to a map, are logged and turned
            // into a 500 with the exception message.
            LOGGER.info("[revise] request ITaxFileReviseService.taxFileRevise error.", ex);
            return new ResponseDTO<>("500", null,
                    ResManager.loadKDString("个税档案任职经历更新失败：{0}", "EmpInfoReviseTaxFileTaskImpl_0", "swc-hpdi-business", ex.getMessage()));
        }
        return new ResponseDTO<>("200", null, null);
    }


}
