/*
 * Scheduled task that calls BizDataTransSalaryStatusHelper.refreshBizDataBillTransStatus with a
 * null argument. It logs the start and the elapsed wall-clock milliseconds around the call.
 */
package kd.swc.hpdi.business.task;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;
import kd.swc.hpdi.business.helper.BizDataTransSalaryStatusHelper;

public class BizDataBillTransStatusTask extends AbstractTask {

    private final static Log logger = LogFactory.getLog(BizDataBillTransStatusTask.class);
    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        // The timestamp is taken before the start log, so the reported time covers the whole
        // refresh call.
        long start = System.currentTimeMillis();
        logger.info("... BizDataBillTransStatusTask start execution!");
        BizDataTransSalaryStatusHelper.refreshBizDataBillTransStatus(null);
        logger.info("...BizDataBillTransStatusTask execute finish. Total spend time: {}", System.currentTimeMillis() - start);
    }
}
