/*
 * Runs BizDataHelper.intervalTransSalary on each scheduled trigger.
 */
package kd.swc.hpdi.business.task;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;
import kd.swc.hpdi.business.helper.BizDataHelper;

/**
 * @description 业务数据推送薪酬批处理
 */
public class BizDataTransSalaryTask extends AbstractTask {
    private static Log logger = LogFactory.getLog(BizDataTransSalaryTask.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        try {
            BizDataHelper.intervalTransSalary();
        } catch (Exception e) {
            // Exceptions are only logged, so execute always returns normally to the scheduler.
            logger.error(e);
        }

    }
}
