/*
 * Asks the hsas IPersonService.syncData service to sync the payroll person for one employee number
 * taken from param, and maps its success flag to a 200 or 500 response.
 */
package kd.swc.hpdi.business.service.impl;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.swc.hpdi.business.service.IEmpInfoReviseTask;
import kd.swc.hpdi.common.entity.ResponseDTO;
import kd.swc.hsbp.common.util.SWCMServiceUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

import org.apache.commons.collections4.MapUtils;

/**
 * <p>
 * 人员修订同步计薪人员
 * </p>
 */
public class EmpInfoReviseSyncPersonImpl implements IEmpInfoReviseTask {

    @Override
    public ResponseDTO<String> execute(String reviseNumber, Map<String, Object> param) {
        String empNumber = MapUtils.getString(param, "empNumber");
        // A missing or empty empNumber fails with 500 before any remote call is made.
        if (SWCStringUtils.isEmpty(empNumber)) {
            return new ResponseDTO<>("500", null, "person id is null");
        }
        Map<String, Object> queryParam = new HashMap<>(16);
        // The service takes a list of employee numbers; here it is always a single one.
        queryParam.put("empnumbers", Collections.singletonList(empNumber));

        try {
            Map<String, Object> result = (Map<String, Object>) SWCMServiceUtils.invokeSWCService("hsas",
                "IPersonService", "syncData", new Object[] {queryParam});
            // A null result or a missing success value counts as failure, and the service's
            // message then fills the localized error text.
            Boolean isSuccess = MapUtils.getBoolean(result, "success", Boolean.FALSE);
            if (isSuccess) {
                return new ResponseDTO<>("200", null, null);
            }
            return new ResponseDTO<>("500", null,
                    ResManager.loadKDString("计薪人员同步失败：{0}", "EmpInfoReviseSyncPersonImpl_0",
                            "swc-hpdi-business",  MapUtils.getString(result, "message")));

        } catch (Exception ex) {
            // Exceptions from the call become the same 500 response, carrying the exception
            // message.
            return new ResponseDTO<>("500", null,
                ResManager.loadKDString("计薪人员同步失败：{0}", "EmpInfoReviseSyncPersonImpl_0",
                        "swc-hpdi-business", ex.getMessage()));
        }
    }
}
