/*
 * Runs the HPDICloudCollaBizAppUpdateHelper singleton's update once, then disables the fixed
 * schedule plan. If the helper throws, disableSchedule is not reached and the schedule stays
 * active.
 */
package kd.swc.hpdi.business.task;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.schedule.api.ScheduleManager;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.service.ServiceFactory;
import kd.swc.hpdi.business.helper.HPDICloudCollaBizAppUpdateHelper;

public class HPDICloudCollaBizAppUpdateTask extends AbstractTask {

    private static final String SCHEDULE_PLAN_ID = "33ENNE4Y4OEI";

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        HPDICloudCollaBizAppUpdateHelper.getInstance().execute();
        ScheduleManager service = (ScheduleManager)ServiceFactory.getService(ScheduleManager.class);
        service.disableSchedule(SCHEDULE_PLAN_ID);
    }
}
