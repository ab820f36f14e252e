/*
 * Scheduled task whose run only calls BizDataBillEntryHelper.bizDataBillDetailUpdateForOldData,
 * ignoring the request context and parameter map it receives.
 */
package kd.swc.hpdi.business.task;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.schedule.executor.AbstractTask;
import kd.swc.hpdi.business.helper.BizDataBillEntryHelper;

public class BizDataBillDetailUpdateTask extends AbstractTask {

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        BizDataBillEntryHelper.bizDataBillDetailUpdateForOldData();
    }
    

}
