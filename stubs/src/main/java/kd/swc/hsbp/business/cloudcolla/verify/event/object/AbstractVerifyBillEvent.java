// Stand-in for the maker's verify-bill event: a source map plus the results the listeners report.
package kd.swc.hsbp.business.cloudcolla.verify.event.object;

import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.swc.hsbp.business.cloudcolla.verify.event.IVerifyBillListener;

public abstract class AbstractVerifyBillEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private final Map<String, Map<String, Object>> results = new LinkedHashMap<>();

    private boolean failed;

    protected AbstractVerifyBillEvent(Map<String, Object> source) {
        super(source);
    }

    @SuppressWarnings("unchecked")
    @Override
    public Map<String, Object> getSource() {
        return (Map<String, Object>) super.getSource();
    }

    public synchronized void success(IVerifyBillListener sender, Map<String, Object> result) {
        results.put(sender.getBillFormId(), result);
        if (result == null || Boolean.FALSE.equals(result.get("success"))) {
            failed = true;
        }
    }

    public synchronized void markFailed(Throwable cause) {
        failed = true;
    }

    public synchronized boolean isSuccess() {
        return !failed;
    }
}
