/*
 * Maps an entity number, compared case-insensitively, to one of four collaboration rule execute
 * services, creating a new service object on every call.
 */
package kd.swc.hpdi.business.factory;

import java.util.Locale;

import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.swc.hpdi.business.service.ICloudCollaExecuteService;
import kd.swc.hpdi.business.service.impl.HCDMCloudCollaExecuteServiceImpl;
import kd.swc.hpdi.business.service.impl.HCSICloudCollaExecuteServiceImpl;
import kd.swc.hpdi.business.service.impl.HSASCloudCollaExecuteServiceImpl;
import kd.swc.hpdi.business.service.impl.ITCCloudCollaExecuteServiceImpl;

public class CloudCollaExecuteServiceFactory {
    private static final Log LOGGER = LogFactory.getLog(CloudCollaExecuteServiceFactory.class);

    public static ICloudCollaExecuteService getService(String entityNumber) {
        // Lowercasing with Locale.ROOT keeps the match independent of the server's default locale;
        // a null argument throws NullPointerException here, before the switch.
        switch (entityNumber.toLowerCase(Locale.ROOT)) {
            case "hpdi_collarulecsi":
                return new HCSICloudCollaExecuteServiceImpl();
            case "hpdi_collarulesal":
                return new HSASCloudCollaExecuteServiceImpl();
            case "hpdi_collaruletax":
                return new ITCCloudCollaExecuteServiceImpl();
            case "hpdi_collarulecdm":
                return new HCDMCloudCollaExecuteServiceImpl();
            default:
                // Any other entity number raises a business exception instead of falling back to a
                // default service.
                throw new KDBizException("not supported yet.");
        }
    }
}
