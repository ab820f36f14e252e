/*
 * Event that carries a source map; both verify bill listeners subscribe to it and run the write
 * back task id handler.
 */
package kd.swc.hpdi.business.verify.event;

import java.util.Map;

import kd.swc.hsbp.business.cloudcolla.verify.event.object.AbstractVerifyBillEvent;

public class WriteBackTaskIdEvent extends AbstractVerifyBillEvent {
    private static final long serialVersionUID = 3390794867272865394L;

    public WriteBackTaskIdEvent(Map<String, Object> source) {
        super(source);
    }
}
