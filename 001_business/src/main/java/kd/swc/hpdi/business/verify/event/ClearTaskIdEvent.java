/*
 * Event that carries a source map; both verify bill listeners route it to the batch clear task id
 * handler.
 */
package kd.swc.hpdi.business.verify.event;

import java.util.Map;

import kd.swc.hsbp.business.cloudcolla.verify.event.object.AbstractVerifyBillEvent;

public class ClearTaskIdEvent extends AbstractVerifyBillEvent {
    private static final long serialVersionUID = 7464483399006145001L;

    public ClearTaskIdEvent(Map<String, Object> source) {
        super(source);
    }
}
