/*
 * Registers a schedule job and plan for a task rule record and links both to the record. createJob
 * builds a business job that runs the task rule class with the rule's boid as its only parameter,
 * creates it, and stores a sch_job reference holding the new id in the record's "job" field.
 * createPlan needs that job id: it turns the record's execplanjson into a plan object, takes
 * start, end and cron from it, creates the plan, and stores a sch_schedule reference in
 * "schedule".
 */
package kd.swc.hpdi.business.basedata;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.DcJsonSerializer;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.api.PlanInfo;
import kd.swc.hsbp.business.job.JobDispatcherService;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

public class JobDispatcherHelper {

    // 单例实例化
    private static JobDispatcherHelper instance = new JobDispatcherHelper();

    private JobDispatcherHelper() {
    }

    public static JobDispatcherHelper getInstance() {
        return instance;
    }

    /**
     * 构造job需要的jobInfo结构体
     */
    public JobInfo buildJobInfo(DynamicObject dataEntity) {
        JobInfo jobInfo = new JobInfo();
        // app编码
        jobInfo.setAppId("hpdi");
        // 名称
        jobInfo.setName(dataEntity.getString("name"));
        // 编码
        jobInfo.setNumber(dataEntity.getString("number"));
        // java类名
        String taskClassName = "kd.swc.hpdi.business.task.TaskRuleExecTask";
        jobInfo.setTaskClassname(taskClassName);
        // 任务类型
        jobInfo.setJobType(JobType.BIZ);

        Map<String, Object> scheduleParams = new HashMap<>();
        // 实体
        dataEntity.getDataEntityType().getName();

        // The task receives the rule's boid under "taskRuleId", not the record's own id.
        scheduleParams.put("taskRuleId", dataEntity.getString("boid"));

        // 设置参数
        jobInfo.setParams(scheduleParams);

        return jobInfo;
    }

    /**
     * 构造创建schedule需要的planInfo结构体
     * 
     * @param jobId
     *            job
     */
    public PlanInfo buildPlanInfo(String jobId, DynamicObject dataEntity, DcJsonSerializer schDcSerializer) {
        // The plan reuses the rule's number and name, the same values the job gets.
        PlanInfo planInfo = new PlanInfo();
        //调度关联的jobId
        planInfo.setJobId(jobId);
        //调度编码
        planInfo.setNumber(dataEntity.getString("number"));
        //调度名称
        planInfo.setName(dataEntity.getString("name"));
        //调度计划
        String execPlanJson = dataEntity.getString("execplanjson");
        // 反序列化调度计划JSON字符串成为DynamicObject
        DynamicObject schPlanObj =
            (DynamicObject)schDcSerializer.deserializeFromString(execPlanJson,
                new SWCDataServiceHelper("hpdi_taskruleschplan").generateEmptyDynamicObject());
        Calendar startTimeCalendar = Calendar.getInstance();
        // starttime and endtime must be set in the plan JSON, since Calendar.setTime throws on a
        // null date.
        startTimeCalendar.setTime(schPlanObj.getDate("starttime"));
        Calendar endTimeCalendar = Calendar.getInstance();
        endTimeCalendar.setTime(schPlanObj.getDate("endtime"));
        // 调度开始时间
        planInfo.setStartTime(startTimeCalendar);
        // 调度结束时间
        planInfo.setEndTime(endTimeCalendar);
        // 调度计划的cron表达式
        String cronExpression = schPlanObj.getString("plan");
        // The cron string is copied from the plan's "plan" field without checks.
        planInfo.setCronExpression(cronExpression);
        return planInfo;
    }

    /**
     * 创建Job
     */
    public String createJob(DynamicObject dataEntity) {
        JobInfo jobInfo = getInstance().buildJobInfo(dataEntity);

        // The dispatcher's returned id is used both for the sch_job reference and as this method's
        // result.
        String jobId = JobDispatcherService.getInstance().createJob(jobInfo);

        // An empty sch_job object with only its id set is enough to act as a reference.
        DynamicObject job = new SWCDataServiceHelper("sch_job").generateEmptyDynamicObject();
        job.set("id", jobId);
        dataEntity.set("job", job);
        // jobId能关联上sch_job实体即可
        return jobId;
    }

    /**
     * 创建Schedule
     */
    public String createPlan(String jobId, DynamicObject dataEntity, DcJsonSerializer schDcSerializer) {
        PlanInfo planInfo = getInstance().buildPlanInfo(jobId, dataEntity, schDcSerializer);
        // jobId should be the value from createJob, so createJob must run first.
        String planId = JobDispatcherService.getInstance().createPlan(planInfo);
        DynamicObject schedule = new SWCDataServiceHelper("sch_schedule").generateEmptyDynamicObject();
        schedule.set("id", planId);
        // Only the in-memory record changes here; saving it is left to the caller.
        dataEntity.set("schedule", schedule);
        // planId能关联上sch_schedule实体即可
        return planId;
    }

}
