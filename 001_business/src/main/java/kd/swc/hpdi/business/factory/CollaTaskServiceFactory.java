/*
 * Chooses the task service for a form. The two known entity numbers pick their implementation
 * directly, and any other value, including null, falls through to a shared helper's flag.
 */
package kd.swc.hpdi.business.factory;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.swc.hpdi.business.cloudcolla.HPDICloudCollaHelper;
import kd.swc.hpdi.business.service.ICollaTaskService;
import kd.swc.hpdi.business.service.impl.CollaTaskServiceImpl;
import kd.swc.hpdi.business.service.impl.TaskCenterServiceImpl;

public class CollaTaskServiceFactory {
    private static final Log LOGGER = LogFactory.getLog(CollaTaskServiceFactory.class);

    public static ICollaTaskService getService(String entityNumber) {
        if ("hpdi_taskcenter".equalsIgnoreCase(entityNumber)) {
            return new TaskCenterServiceImpl();
        } else if ("hpdi_collatask".equalsIgnoreCase(entityNumber)) {
            return new CollaTaskServiceImpl();
        } else if (HPDICloudCollaHelper.getInstance().getCollaCtrFunctional()) {
            return new CollaTaskServiceImpl();
        } else {
            return new TaskCenterServiceImpl();
        }
    }

}
