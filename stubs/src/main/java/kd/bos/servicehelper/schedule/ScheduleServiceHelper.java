// Stand-in for the host platform's scheduler helper: tasks and plans of the in-memory scheduler.
package kd.bos.servicehelper.schedule;

import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.executor.Scheduler;

public class ScheduleServiceHelper {

    public static TaskInfo queryTask(String taskId) {
        return Scheduler.getTask(taskId);
    }

    public boolean deletePlan(String planId) {
        return Scheduler.deletePlan(planId);
    }
}
