// Stand-in for the maker's verify-bill data handler: one bill operation run on the verify bills of a form.
package kd.swc.hsbp.business.cloudcolla.verify.handler;

import java.util.Map;

public interface IVerifyBillDataHandler {

    Map<String, Object> handle(String formId, Map<String, Object> data);
}
