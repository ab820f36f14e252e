/*
 * Picks the parser for a received message by its action id and returns shared getInstance objects;
 * only one specific id gets ExpChangeReceiveMsgParseService.
 */
package kd.swc.hpdi.business.factory;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.swc.hpdi.business.service.DefaultReceiveMsgParseService;
import kd.swc.hpdi.business.service.ExpChangeReceiveMsgParseService;
import kd.swc.hpdi.business.service.IReceiveMsgParseService;

public class ReceiveMsgParseServiceFactory {
    private static final Log LOGGER = LogFactory.getLog(ReceiveMsgParseServiceFactory.class);

    public static IReceiveMsgParseService getService(Long actionId) {
        // The null check runs first so the comparison with 0L never unboxes a null.
        if (actionId == null || actionId == 0L) {
            return DefaultReceiveMsgParseService.getInstance();
        }
        if (actionId.equals(101260L)) {
            return ExpChangeReceiveMsgParseService.getInstance();
        }
        return DefaultReceiveMsgParseService.getInstance();
    }

}
