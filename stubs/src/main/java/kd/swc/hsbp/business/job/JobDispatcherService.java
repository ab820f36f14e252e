// Stand-in for the maker's job dispatcher: jobs and plans go to the stand-in scheduler; next run times come from the plan's cron.
package kd.swc.hsbp.business.job;

import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.BitSet;
import java.util.HashMap;
import java.util.Map;

import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.PlanInfo;
import kd.bos.schedule.executor.Scheduler;

public class JobDispatcherService {

    private static final JobDispatcherService INSTANCE = new JobDispatcherService();

    public static JobDispatcherService getInstance() {
        return INSTANCE;
    }

    public String createJob(JobInfo jobInfo) {
        return Scheduler.createJob(jobInfo);
    }

    public String createPlan(PlanInfo planInfo) {
        return Scheduler.createPlan(planInfo);
    }

    public Boolean deletePlan(String planId) {
        return Scheduler.deletePlan(planId);
    }

    public Boolean deleteJob(String jobId) {
        return Scheduler.deleteJob(jobId);
    }

    /** The next fire time of each enabled plan with a cron expression that fires before its end time. */
    public Map<String, ZonedDateTime> getExecuteTime(String... scheduleIds) {
        Map<String, ZonedDateTime> result = new HashMap<>(16);
        for (String scheduleId : scheduleIds) {
            PlanInfo plan = Scheduler.getPlan(scheduleId);
            if (plan == null || !plan.isEnable() || plan.getCronExpression() == null) {
                continue;
            }
            ZonedDateTime from = ZonedDateTime.now();
            if (plan.getStartTime() != null) {
                ZonedDateTime start = plan.getStartTime().toInstant().atZone(ZoneId.systemDefault());
                from = start.isAfter(from) ? start.minusSeconds(1) : from;
            }
            ZonedDateTime next = nextTime(plan.getCronExpression(), from);
            if (next != null && (plan.getEndTime() == null
                || !next.isAfter(plan.getEndTime().toInstant().atZone(ZoneId.systemDefault())))) {
                result.put(scheduleId, next);
            }
        }
        return result;
    }

    /**
     * The first time after "from" matching a cron of seconds, minutes, hours, day of month, month,
     * day of week (1 = Sunday) and an optional year; fields take *, ?, lists, ranges and steps.
     */
    private static ZonedDateTime nextTime(String cron, ZonedDateTime from) {
        String[] fields = cron.trim().split("\\s+");
        if (fields.length < 6) {
            return null;
        }
        BitSet seconds = parse(fields[0], 0, 59);
        BitSet minutes = parse(fields[1], 0, 59);
        BitSet hours = parse(fields[2], 0, 23);
        BitSet days = parse(fields[3], 1, 31);
        BitSet months = parse(fields[4], 1, 12);
        BitSet weekDays = parse(fields[5], 1, 7);
        BitSet years = fields.length > 6 ? parse(fields[6], 1970, 2199) : null;
        if (seconds == null || minutes == null || hours == null || days == null || months == null || weekDays == null
            || (fields.length > 6 && years == null)) {
            return null;
        }
        ZonedDateTime time = from.withNano(0).plusSeconds(1);
        ZonedDateTime limit = from.plusYears(5);
        while (time.isBefore(limit)) {
            if (!months.get(time.getMonthValue()) || (years != null && !years.get(time.getYear()))
                || !days.get(time.getDayOfMonth()) || !weekDays.get(time.getDayOfWeek().getValue() % 7 + 1)) {
                time = time.plusDays(1).withHour(0).withMinute(0).withSecond(0);
            } else if (!hours.get(time.getHour())) {
                time = time.plusHours(1).withMinute(0).withSecond(0);
            } else if (!minutes.get(time.getMinute())) {
                time = time.plusMinutes(1).withSecond(0);
            } else if (!seconds.get(time.getSecond())) {
                time = time.plusSeconds(1);
            } else {
                return time;
            }
        }
        return null;
    }

    private static BitSet parse(String field, int min, int max) {
        BitSet bits = new BitSet(max + 1);
        for (String part : field.split(",")) {
            int step = 1;
            String range = part;
            int slash = part.indexOf('/');
            if (slash >= 0) {
                range = part.substring(0, slash);
                step = Integer.parseInt(part.substring(slash + 1));
            }
            int low;
            int high;
            if ("*".equals(range) || "?".equals(range)) {
                low = min;
                high = max;
            } else if (range.contains("-")) {
                low = Integer.parseInt(range.substring(0, range.indexOf('-')));
                high = Integer.parseInt(range.substring(range.indexOf('-') + 1));
            } else if (range.matches("\\d+")) {
                low = Integer.parseInt(range);
                high = slash >= 0 ? max : low;
            } else {
                return null;
            }
            for (int i = low; i <= high && i <= max; i += step) {
                bits.set(i);
            }
        }
        return bits;
    }
}
