/*
 * Receives verify-bill data by reading the form id and verifying app from the data map and
 * forwarding them, with the handler and the full map, to the shared VerifyBillDataService.
 */
package kd.swc.hpdi.mservice;

import java.util.Map;

import kd.swc.hsbp.business.cloudcolla.verify.IVerifyBillService;
import kd.swc.hsbp.business.cloudcolla.verify.VerifyBillDataService;
import kd.swc.hsbp.business.cloudcolla.verify.handler.IVerifyBillDataHandler;

/**
 * 统计定稿向导接口
 *
 */
public class HPDIVerifyBillServiceImpl implements IVerifyBillService {

    /**
     * 接收数据
     * 
     * @param handler
     *        IVerifyBillDataHandler
     * @param data
     *        Map
     * @return Map
     */
    @SuppressWarnings("unchecked")
    @Override
    public Map<String, Object> accept(IVerifyBillDataHandler handler, Map<String, Object> data) {
        // Missing keys give null; a non-String value throws ClassCastException to the caller.
        String formId = (String)data.get("formId");
        String verifyApp = (String)data.get("verifyApp");
        Map<String, Object> result =
            VerifyBillDataService.getInstance().accept(handler, verifyApp, formId, data);
        return result;
    }

}
