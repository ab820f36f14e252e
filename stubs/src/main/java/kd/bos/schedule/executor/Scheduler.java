// Stand-in for the host platform's scheduler: jobs, plans and tasks in memory; dispatching runs the task class.
package kd.bos.schedule.executor;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.context.RequestContext;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.api.PlanInfo;
import kd.bos.schedule.api.ScheduleManager;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.service.ServiceFactory;

/**
 * The project's preset plans come from the metadata file hpdi-schedules.properties
 * (`<planId>=<task class>`); jobs and plans made at run time (createJob/createPlan) join them.
 * Nothing runs by the clock: a job runs when it is dispatched, by job, by plan or by task class.
 */
public class Scheduler {

    private static final Map<String, JobInfo> JOBS = new ConcurrentHashMap<>();

    private static final Map<String, PlanInfo> PLANS = new ConcurrentHashMap<>();

    private static final Map<String, TaskInfo> TASKS = new ConcurrentHashMap<>();

    private static final AtomicLong SEQ = new AtomicLong();

    private static boolean loaded;

    private static final ScheduleManager MANAGER = new ScheduleManager() {
        @Override
        public void disableJob(String jobId) {
            JobInfo job = getJob(jobId);
            if (job != null) {
                job.setEnable(false);
            }
        }

        @Override
        public void disableSchedule(String scheduleId) {
            PlanInfo plan = getPlan(scheduleId);
            if (plan != null) {
                plan.setEnable(false);
            }
        }
    };

    public static ScheduleManager getManager() {
        return MANAGER;
    }

    /** Forgets every job, plan and task; the preset plans come back on next use. */
    public static synchronized void reset() {
        JOBS.clear();
        PLANS.clear();
        TASKS.clear();
        loaded = false;
    }

    private static synchronized void loadPresets() {
        if (loaded) {
            return;
        }
        loaded = true;
        for (Map.Entry<String, String> preset : ServiceFactory.loadMetadata("hpdi-schedules.properties").entrySet()) {
            JobInfo job = new JobInfo();
            job.setAppId("hpdi");
            job.setNumber(preset.getKey());
            job.setTaskClassname(preset.getValue());
            job.setJobType(JobType.BIZ);
            PlanInfo plan = new PlanInfo();
            plan.setId(preset.getKey());
            plan.setNumber(preset.getKey());
            plan.setJobId(createJob(job));
            PLANS.put(plan.getId(), plan);
        }
    }

    private static String newId(String prefix) {
        return prefix + SEQ.incrementAndGet();
    }

    public static String createJob(JobInfo job) {
        loadPresets();
        if (job.getId() == null) {
            job.setId(newId("job"));
        }
        JOBS.put(job.getId(), job);
        return job.getId();
    }

    public static String createPlan(PlanInfo plan) {
        loadPresets();
        if (plan.getId() == null) {
            plan.setId(newId("plan"));
        }
        PLANS.put(plan.getId(), plan);
        return plan.getId();
    }

    public static boolean deleteJob(String jobId) {
        loadPresets();
        return jobId != null && JOBS.remove(jobId) != null;
    }

    public static boolean deletePlan(String planId) {
        loadPresets();
        return planId != null && PLANS.remove(planId) != null;
    }

    public static JobInfo getJob(String jobId) {
        loadPresets();
        return jobId == null ? null : JOBS.get(jobId);
    }

    public static PlanInfo getPlan(String planId) {
        loadPresets();
        return planId == null ? null : PLANS.get(planId);
    }

    public static TaskInfo getTask(String taskId) {
        return taskId == null ? null : TASKS.get(taskId);
    }

    /** Runs the plan's job as the plan would fire; null when the plan or its job is missing or disabled. */
    public static TaskInfo dispatchPlan(String planId) {
        PlanInfo plan = getPlan(planId);
        if (plan == null || !plan.isEnable()) {
            return null;
        }
        return dispatch(plan.getJobId(), planId);
    }

    /** Runs the job once, outside its plans; null when the job is missing or disabled. */
    public static TaskInfo dispatchJob(String jobId) {
        return dispatch(jobId, null);
    }

    /** Makes a job for the task class with these parameters and runs it, as an administrator's "run now". */
    public static TaskInfo runTask(String taskClassname, Map<String, Object> params) {
        JobInfo job = new JobInfo();
        job.setAppId("hpdi");
        job.setTaskClassname(taskClassname);
        job.setJobType(JobType.BIZ);
        job.setParams(params);
        return dispatchJob(createJob(job));
    }

    private static TaskInfo dispatch(String jobId, String planId) {
        JobInfo job = getJob(jobId);
        if (job == null || !job.isEnable()) {
            return null;
        }
        TaskInfo task = new TaskInfo(newId("task"), jobId, planId);
        TASKS.put(task.getId(), task);
        try {
            AbstractTask instance = (AbstractTask) Class.forName(job.getTaskClassname()).newInstance();
            instance.taskId = task.getId();
            instance.execute(RequestContext.get(), new HashMap<>(job.getParams()));
            task.setStatus("completed");
        } catch (ReflectiveOperationException e) {
            task.setStatus("failed");
            throw new IllegalStateException("cannot create task " + job.getTaskClassname(), e);
        } catch (RuntimeException e) {
            task.setStatus("failed");
            throw e;
        }
        return task;
    }
}
