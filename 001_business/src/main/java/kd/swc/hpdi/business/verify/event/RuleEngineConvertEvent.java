/*
 * Event that carries a source map; only BaseVerifyBillListener subscribes to it and passes the map
 * to the rule engine convert handler.
 */
package kd.swc.hpdi.business.verify.event;

import java.util.Map;

import kd.swc.hsbp.business.cloudcolla.verify.event.object.AbstractVerifyBillEvent;

public class RuleEngineConvertEvent extends AbstractVerifyBillEvent {
    private static final long serialVersionUID = -5717106389144549035L;

    public RuleEngineConvertEvent(Map<String, Object> source) {
        super(source);
    }
}
