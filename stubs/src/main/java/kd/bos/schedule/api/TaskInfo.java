// Stand-in for the host platform's scheduler task: one run of a job, started by a plan or directly.
package kd.bos.schedule.api;

public class TaskInfo {

    private final String id;

    private final String jobId;

    private final String scheduleId;

    private String status = "running";

    public TaskInfo(String id, String jobId, String scheduleId) {
        this.id = id;
        this.jobId = jobId;
        this.scheduleId = scheduleId;
    }

    public String getId() {
        return id;
    }

    public String getJobId() {
        return jobId;
    }

    public String getScheduleId() {
        return scheduleId;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
