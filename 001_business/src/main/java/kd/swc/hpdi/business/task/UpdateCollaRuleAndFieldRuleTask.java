/*
 * Updates payroll collaboration rules and then field rules, and disables the fixed schedule plan
 * only after both succeed. If either helper throws, the exception is logged and the method
 * returns, leaving the schedule enabled.
 */
package kd.swc.hpdi.business.task;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.api.ScheduleManager;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.service.ServiceFactory;
import kd.swc.hpdi.business.helper.FieldRuleUpdateHelper;
import kd.swc.hpdi.business.helper.PayRollCollaRuleUpdateHelper;

public class UpdateCollaRuleAndFieldRuleTask extends AbstractTask {

    private static final Log LOGGER = LogFactory.getLog(UpdateCollaRuleAndFieldRuleTask.class);

    /** 调度计划ID */
    private static final String SCHEDULE_PLAN_ID = "3W/QQ04J8=VO";

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        try {
            // Order matters for reruns: if the field-rule update fails, the collaboration-rule
            // update runs again on the next trigger.
            new PayRollCollaRuleUpdateHelper().update();
            new FieldRuleUpdateHelper().update();
        } catch (Exception ex) {
            LOGGER.info("UpdateCollaRuleAndFieldRuleTask error.", ex);
            return;
        }
        ScheduleManager service = (ScheduleManager) ServiceFactory.getService(ScheduleManager.class);
        service.disableSchedule(SCHEDULE_PLAN_ID);
    }
}
