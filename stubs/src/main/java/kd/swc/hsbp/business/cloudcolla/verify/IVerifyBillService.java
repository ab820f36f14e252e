// Stand-in for the maker's verify-bill micro-service interface that each app implements.
package kd.swc.hsbp.business.cloudcolla.verify;

import java.util.Map;

import kd.swc.hsbp.business.cloudcolla.verify.handler.IVerifyBillDataHandler;

public interface IVerifyBillService {

    Map<String, Object> accept(IVerifyBillDataHandler handler, Map<String, Object> data);
}
