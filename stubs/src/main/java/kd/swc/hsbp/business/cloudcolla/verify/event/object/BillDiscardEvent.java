// Stand-in for the maker's verify-bill lifecycle event posted on the verify-bill bus.
package kd.swc.hsbp.business.cloudcolla.verify.event.object;

import java.util.Map;

public class BillDiscardEvent extends AbstractVerifyBillEvent {

    private static final long serialVersionUID = 1L;

    public BillDiscardEvent(Map<String, Object> source) {
        super(source);
    }
}
