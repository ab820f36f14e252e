// Stand-in for the host platform's scheduler plan: when a job runs (start, end, cron expression).
package kd.bos.schedule.api;

import java.util.Calendar;

public class PlanInfo {

    private String id;

    private String jobId;

    private String number;

    private String name;

    /**
     * The scheduler here never reads startTime, endTime or cronExpression, and dispatchPlan checks
     * only enable, whereas the platform's scheduler fires a plan by its cron expression between
     * its start and end times.
     */
    private Calendar startTime;

    private Calendar endTime;

    private String cronExpression;

    private boolean enable = true;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getJobId() {
        return jobId;
    }

    public void setJobId(String jobId) {
        this.jobId = jobId;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Calendar getStartTime() {
        return startTime;
    }

    public void setStartTime(Calendar startTime) {
        this.startTime = startTime;
    }

    public Calendar getEndTime() {
        return endTime;
    }

    public void setEndTime(Calendar endTime) {
        this.endTime = endTime;
    }

    public String getCronExpression() {
        return cronExpression;
    }

    public void setCronExpression(String cronExpression) {
        this.cronExpression = cronExpression;
    }

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }
}
