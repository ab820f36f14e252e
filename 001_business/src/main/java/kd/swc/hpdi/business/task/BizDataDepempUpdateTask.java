/*
 * One-off migration that copies the depemp id held under empposorgrel into the record's own depemp
 * field wherever that field is null or zero. The same batched routine runs first over the
 * HPDI_BIZDATA_HELPER entity and then over the HPDI_BIZDATARECORD_HELPER entity. Only after both
 * return is the schedule disabled.
 */
package kd.swc.hpdi.business.task;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.ScheduleManager;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.service.ServiceFactory;
import kd.swc.hpdi.business.helper.HPDIDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCArrayUtils;

public class BizDataDepempUpdateTask extends AbstractTask {

    private final static Log LOGGER = LogFactory.getLog(BizDataDepempUpdateTask.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        LOGGER.info("BizDataDepempUpdateTask begin...");
        saveBizDataDepemp();
        saveBizDataRecordDepemp();
        ScheduleManager service = (ScheduleManager) ServiceFactory.getService(ScheduleManager.class);
        // This is reached only if both tables finished without an exception, so a failed run keeps
        // the schedule active to try again.
        service.disableSchedule("3=XJH20LKJ46");
        LOGGER.info("BizDataDepempUpdateTask end...");
    }

    private void saveBizDataDepemp() {
        SWCDataServiceHelper helper = HPDIDataServiceHelper.HPDI_BIZDATA_HELPER;
        updateDepemp(helper);
    }

    private void saveBizDataRecordDepemp() {
        SWCDataServiceHelper helper = HPDIDataServiceHelper.HPDI_BIZDATARECORD_HELPER;
        updateDepemp(helper);
    }

    /**
     * Loops in batches of 500 until no row matches. Each update gives the rows a non-zero depemp,
     * which takes them out of the filter and lets the loop end.
     */
    private void updateDepemp(SWCDataServiceHelper helper) {
        QFilter filter = getDepempFilter();
        // Rows with no usable source id are excluded from the copy.
        filter.and(QFilter.isNotNull("empposorgrel.depemp.id"));
        filter.and("empposorgrel.depemp.id", "!=", 0);
        int batch = 500;
        while (true) {
            DynamicObject[] bizDataArr = helper.query("empposorgrel.depemp.id, depemp.id", new QFilter[] { filter }, null, batch);
            LOGGER.info("-------------- bizDataArr size: {}", bizDataArr.length);
            if (SWCArrayUtils.isEmpty(bizDataArr)) {
                LOGGER.info("------------------- Table {} upgrade finished -------------------", helper.getEntityName());
                return;
            }
            for (DynamicObject bizData : bizDataArr) {
                Long depempId = bizData.getLong("empposorgrel.depemp.id");
                // Fallback for a missing source id: -1 is non-zero, so such a row still leaves the
                // filter instead of being fetched again in every batch.
                if (null == depempId || 0 == depempId) {
                    depempId = -1L;
                }
                bizData.set("depemp", depempId);
            }
            helper.update(bizDataArr);
        }
    }

    private QFilter getDepempFilter() {
        // Null and 0 both count as an unset depemp.
        QFilter filter = new QFilter("depemp", "=", 0);
        filter.or(QFilter.isNull("depemp"));
        return filter;
    }

}
