// Stand-in for the maker's verify-bill data service: runs a handler on an app's verify bills, locally or through that app's service.
package kd.swc.hsbp.business.cloudcolla.verify;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.swc.hsbp.business.cloudcolla.verify.handler.IVerifyBillDataHandler;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

public class VerifyBillDataService {

    private static final String LOCAL_APP = "hpdi";

    private static final VerifyBillDataService INSTANCE = new VerifyBillDataService();

    public static VerifyBillDataService getInstance() {
        return INSTANCE;
    }

    @SuppressWarnings("unchecked")
    public Map<String, Object> accept(IVerifyBillDataHandler handler, String verifyApp, String formId,
            Map<String, Object> data) {
        Map<String, Object> param = new HashMap<>(data);
        param.put("formId", formId);
        param.put("verifyApp", verifyApp);
        if (LOCAL_APP.equals(verifyApp)) {
            return handler.handle(formId, param);
        }
        return (Map<String, Object>) DispatchServiceHelper.invokeBizService(cloudOf(verifyApp), verifyApp,
            "IVerifyBillService", "accept", new Object[] {handler, param});
    }

    /**
     * The verify bills that carry this collaboration task id, one per configured app and form.
     */
    public Map<String, Map<String, Object>> getAllRelVerifyBillByTaskId(long taskId) {
        DynamicObject[] configs = new SWCDataServiceHelper("hpdi_verifybillconfig")
            .queryOriginalArray("formid,verifyapp", new QFilter[0]);
        Map<String, Map<String, Object>> result = new HashMap<>(16);
        for (DynamicObject config : configs) {
            String formId = config.getString("formid");
            DynamicObject[] bills = new SWCDataServiceHelper(formId)
                .query(new QFilter[] {new QFilter("collataskid", "=", taskId)});
            if (bills.length == 0) {
                continue;
            }
            Map<String, Object> item = new HashMap<>(4);
            item.put("formId", formId);
            item.put("dataObject", bills[0]);
            result.put(config.getString("verifyapp"), item);
        }
        return result;
    }

    private static String cloudOf(String app) {
        if ("hcsi".equals(app) || "itc".equals(app) || "iit".equals(app)) {
            return "sit";
        }
        return "swc";
    }
}
