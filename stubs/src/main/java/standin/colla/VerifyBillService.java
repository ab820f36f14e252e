// Stand-in for another app's verify-bill service: runs the handler on that app's verify bills in the store.
package standin.colla;

import java.util.Map;

import kd.swc.hsbp.business.cloudcolla.verify.IVerifyBillService;
import kd.swc.hsbp.business.cloudcolla.verify.handler.IVerifyBillDataHandler;

public class VerifyBillService implements IVerifyBillService {

    @Override
    public Map<String, Object> accept(IVerifyBillDataHandler handler, Map<String, Object> data) {
        return handler.handle((String) data.get("formId"), data);
    }
}
