/*
 * Disables a scheduled task by looking up its TaskInfo and then turning off both the job and the
 * schedule that it refers to.
 */
package kd.swc.hpdi.business.util;

import kd.bos.schedule.api.ScheduleManager;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;

public class HPDITaskUtils {
    //禁用定时任务
    public static void disableTask(String taskId) {
        ScheduleManager service = ServiceFactory.getService(ScheduleManager.class);
        TaskInfo taskInfo = ScheduleServiceHelper.queryTask(taskId);
        service.disableJob(taskInfo.getJobId());
        service.disableSchedule(taskInfo.getScheduleId());
    }
}
