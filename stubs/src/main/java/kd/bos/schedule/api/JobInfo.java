// Stand-in for the host platform's scheduler job: the task class to run, by name, and its parameters.
package kd.bos.schedule.api;

import java.util.HashMap;
import java.util.Map;

public class JobInfo {

    private String id;

    private String appId;

    private String name;

    private String number;

    private String taskClassname;

    private JobType jobType;

    private boolean enable = true;

    private Map<String, Object> params = new HashMap<>();

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getTaskClassname() {
        return taskClassname;
    }

    public void setTaskClassname(String taskClassname) {
        this.taskClassname = taskClassname;
    }

    public void setJobType(JobType jobType) {
        this.jobType = jobType;
    }

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public Map<String, Object> getParams() {
        return params;
    }

    public void setParams(Map<String, Object> params) {
        this.params = params == null ? new HashMap<>() : params;
    }
}
