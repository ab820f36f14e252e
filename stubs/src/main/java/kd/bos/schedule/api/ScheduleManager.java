// Stand-in for the host platform's scheduler management service (obtained from ServiceFactory).
package kd.bos.schedule.api;

public interface ScheduleManager {

    void disableJob(String jobId);

    void disableSchedule(String scheduleId);
}
