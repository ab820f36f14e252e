/*
 * Fills in a collaboration rule on task rule entries that lack one, then disables this task's own
 * job and schedule. doUpgrade selects entries whose FCOLLARULEID is 0 or NULL and whose
 * FPAYROLLACTGID is non-zero. It then sets each entry's business type to 107010, its rule type to
 * hpdi_collarulesal, and its rule id to that entry's payroll accounting group id.
 */
package kd.swc.hpdi.business.task;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDException;
import kd.bos.schedule.api.ScheduleManager;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;
import kd.swc.hsbp.common.util.SWCDbUtil;

/**
 * @Description Links task rule entries to collaboration rules taken from their payroll accounting group. This task need only run once
 */
public class CollaTaskArrangeUpdateTask extends AbstractTask{

    /** 任务排期协作规则类型 */
    private static final String HPDI_COLLARULESAL = "hpdi_collarulesal";

    /** 任务排期业务类型升级编码 */
    private static final Long BIZ_TYPE = 107010L;

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        // Runs before the disable calls, so if it throws, the job and schedule stay enabled.
        doUpgrade();
        ScheduleManager service = (ScheduleManager)ServiceFactory.getService(ScheduleManager.class);
        TaskInfo taskInfo = ScheduleServiceHelper.queryTask(taskId);
        service.disableJob(taskInfo.getJobId());
        service.disableSchedule(taskInfo.getScheduleId());
    }

    /**
     * 任务规则单据升级
     */
    private void doUpgrade() {
        String querySql = "SELECT FENTRYID,FPAYROLLACTGID FROM T_HPDI_TASKRULEENT "
                +
                "WHERE (FCOLLARULEID = ? OR FCOLLARULEID IS NULL) AND FPAYROLLACTGID != ?";
        List<Map<String, Long>> taskRuleMaps = new ArrayList<>(100);
        try (DataSet dateSet = SWCDbUtil.queryDataSet("queryTaskRuleEntForUpgrade",
                new DBRoute("hpdi"), querySql, new Object[] {0L, 0L})) {
            while (dateSet.hasNext()) {
                Row row = dateSet.next();
                Map<String, Long> taskRuleMap = new HashMap<>(2);
                taskRuleMap.put("FENTRYID", row.getLong("FENTRYID"));
                taskRuleMap.put("FPAYROLLACTGID", row.getLong("FPAYROLLACTGID"));
                taskRuleMaps.add(taskRuleMap);
            }
        }
        // With nothing to update, the method returns, but execute still disables the job and
        // schedule.
        if (taskRuleMaps.isEmpty()) {
            return;
        }
        String updateSql = "UPDATE T_HPDI_TASKRULEENT SET FBIZTYPEID = ?,FCOLLARULETYPE = ? ,FCOLLARULEID = ? WHERE FENTRYID = ? ";
        List<Object[]> params = new ArrayList<>(10);
        // Each parameter array follows the placeholder order of updateSql: biz type, rule type,
        // rule id, entry id. E.g. entry 55 with group 900 gets FCOLLARULEID 900.
        for (Map<String, Long> taskRuleMap : taskRuleMaps) {
            Object[] param = new Object[4];
            param[0] = BIZ_TYPE;
            param[1] = HPDI_COLLARULESAL;
            param[2] = taskRuleMap.get("FPAYROLLACTGID");
            param[3] = taskRuleMap.get("FENTRYID");
            params.add(param);
        }
        // After this update, the rows hold a non-zero FCOLLARULEID and no longer match querySql,
        // so a repeated run updates nothing.
        SWCDbUtil.executeBatch(new DBRoute("hpdi"), updateSql, params);
    }

}
