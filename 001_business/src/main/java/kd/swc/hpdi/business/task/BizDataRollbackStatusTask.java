/*
 * Makes business data of billtype "2" take the status of the billtype "1" data that has the same
 * code. It looks only at billtype "1" rows whose bizitem cycle is "1" and whose status is the
 * target. execute does this for status "7" and then "6", and then disables its own job and
 * schedule.
 */
package kd.swc.hpdi.business.task;

import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.ScheduleManager;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;
import kd.swc.hpdi.business.helper.HPDIDataServiceHelper;
import kd.swc.hsbp.common.util.SWCArrayUtils;

/**
 * @Description 业务数据状态回写任务，将修改类型业务数据的状态同步为对应新增类型业务数据的状态
 */
public class BizDataRollbackStatusTask extends AbstractTask {
    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        changeRelationDataStatusForUpdateType("7");
        changeRelationDataStatusForUpdateType("6");

        disableTask();
    }

    private void changeRelationDataStatusForUpdateType(String targetStatus) {
        QFilter filter = new QFilter("bizdatastatus", QCP.equals, targetStatus);
        filter.and("billtype", QCP.equals, "1");
        filter.and("bizitem.cycle", QCP.equals, "1");
        // 获取业务数据状态为目标状态的所有新增类型业务数据
        DynamicObject[] bizDataArrOfAdd = HPDIDataServiceHelper.HPDI_BIZDATA_HELPER
                .query("bizdatacode", new QFilter[]{filter});
        if (SWCArrayUtils.isEmpty(bizDataArrOfAdd)) {
            return;
        }
        List<String> bizDataCodes = Arrays.stream(bizDataArrOfAdd)
                .map(dy -> dy.getString("bizdatacode")).collect(Collectors.toList());
        // Codes are split into lists of at most 10000 so each in-filter and update stays bounded;
        // for example, 25000 codes give three calls.
        List<List<String>> partitionList = Lists.partition(bizDataCodes, 10000);
        for (List<String> subList : partitionList) {
            updateBizDataStatus(subList, targetStatus);
        }
    }

    private void updateBizDataStatus(List<String> bizDataCodes, String targetStatus) {
        QFilter filter1 = new QFilter("bizdatacode", QCP.in, bizDataCodes);
        filter1.and("billtype", QCP.equals, "2");
        // Rows already at the target status are excluded, so only rows that need it are updated.
        filter1.and("bizdatastatus", QCP.not_equals, targetStatus);
        DynamicObject[] bizDataArrOfUpdate = HPDIDataServiceHelper.HPDI_BIZDATA_HELPER
                .query("bizdatastatus", new QFilter[]{filter1});
        if (SWCArrayUtils.isEmpty(bizDataArrOfUpdate)) {
            return;
        }

        for (DynamicObject bizData : bizDataArrOfUpdate) {
            bizData.set("bizdatastatus", targetStatus);
        }
        HPDIDataServiceHelper.HPDI_BIZDATA_HELPER.update(bizDataArrOfUpdate);
    }

    /**
     * Looks up this task by the inherited taskId and turns off both its job and its schedule after
     * one run.
     */
    private void disableTask() {
        ScheduleManager service = (ScheduleManager) ServiceFactory.getService(ScheduleManager.class);
        TaskInfo taskInfo = ScheduleServiceHelper.queryTask(taskId);
        service.disableJob(taskInfo.getJobId());
        service.disableSchedule(taskInfo.getScheduleId());
    }
}
