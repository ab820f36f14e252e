/*
 * Upgrade step that back-fills business app ids in three hpdi tables. Trigger items take the app
 * id of their entity object from the metadata table, payroll acts take it from their triggers, and
 * act templates take it from their acts. The steps run in that order because each later query
 * reads app ids the earlier step writes; reordering would leave those rows unfilled. Each step
 * collects (app id, key) pairs and batch-updates them, and an empty query ends only that step.
 * Exceptions are not caught.
 */
package kd.swc.hpdi.mservice.update;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.swc.hsbp.common.util.SWCDbUtil;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * hpdi-biz升级脚本
 *
 */
public class CloudCollaBizAppUpdateService implements IUpgradeService {
    private static final Log LOGGER = LogFactory.getLog(CloudCollaBizAppUpdateService.class);
    /**
     * Skips null and single-space object ids, but reads triggers whether or not FBIZAPPID is
     * already set, so existing values are overwritten from metadata.
     */
    private static final String QUERY_TRIGGER_COLLA_OBJECT_SQL =
        "SELECT FENTITYOBJECTID FROM T_HPDI_TRIGGERCOLLA WHERE FENTITYOBJECTID != ' ' AND FENTITYOBJECTID IS NOT NULL";
    private static final String QUERY_OBJECT_BIZAPP_SQL =
        "SELECT FID,FBIZAPPID FROM T_META_MAINENTITYINFO ";
    private static final String UPDATE_TRIGGER_BIZAPPID_SQL =
        "UPDATE T_HPDI_TRIGGERCOLLA SET FBIZAPPID = ? WHERE FENTITYOBJECTID = ?;";
    private static final String QUERY_PAY_ROLL_ACT_SQL =
        "SELECT DISTINCT T.FID,TR.FBIZAPPID FROM T_HPDI_PAYROLLACT T INNER JOIN T_HPDI_PAYROLLACTENT ENT ON T.FID = ENT.FID  INNER JOIN T_HPDI_TRIGGERCOLLA TR ON ENT.FTRIGGERCOLLAID = TR.FID  WHERE ( T.FBIZAPPID = ' ' OR T.FBIZAPPID IS NULL OR T.FBIZAPPID = '') AND (TR.FBIZAPPID != ' ' AND TR.FBIZAPPID IS NOT NULL AND TR.FBIZAPPID != '')";
    private static final String UPDATE_PAYROLLACT_BIZAPPID_SQL =
        "UPDATE T_HPDI_PAYROLLACT SET FBIZAPPID = ? WHERE FID = ?;";

    private static final String QUERY_PAY_ROLL_ACT_TPL_SQL =
        "SELECT DISTINCT T.FID,AC.FBIZAPPID FROM T_HPDI_PAYROLLACTGTPL T INNER JOIN T_HPDI_PAYROLLACTGTPLENT ENT ON T.FID = ENT.FID INNER JOIN T_HPDI_PAYROLLACT AC ON ENT.FPAYROLLACTID = AC.FID WHERE ( T.FBIZAPPID = ' ' OR T.FBIZAPPID IS NULL OR T.FBIZAPPID = '') AND (AC.FBIZAPPID != ' ' AND AC.FBIZAPPID IS NOT NULL AND AC.FBIZAPPID != '')";
    private static final String UPDATE_PAYROLLACTTPL_BIZAPPID_SQL =
        "UPDATE T_HPDI_PAYROLLACTGTPL SET FBIZAPPID = ? WHERE FID = ?;";

    @Override
    public UpgradeResult
        afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        LOGGER.info("[CloudCollaBizAppUpdate]: 1. CloudCollaBizAppUpdateService begin");
        UpgradeResult upgradeResult = new UpgradeResult();
        // Set before any work; a thrown exception skips the return, so this method never returns a
        // false result.
        upgradeResult.setSuccess(true);
        execute();
        LOGGER.info("[CloudCollaBizAppUpdate]: 2. CloudCollaBizAppUpdateService end");
        return upgradeResult;
    }

    // 执行过程
    private void execute() {
        // 1. 【hpdi】触发项维护表，hpdi_triggercolla，字段：fentityobjectid，fbizappid。 说明：fbizappid 为bos_objectmodelmainentity.fbizappid的fid
        // 2. 【hpdi】执行计划表，hpdi_payrollact，字段：FBIZAPPID。说明：FBIZAPPID 为bos_objectmodelmainentity.fbizappid的fid
        // 3. 【hpdi】执行计划模板表，hpdi_payrollactgtpl，字段：FBIZAPPID。说明：FBIZAPPID 为bos_objectmodelmainentity.fbizappid的fid

        // 脚本包含对应业务数据的升级
        hpdiUpdate();
    }

    // 处理hpdi
    private void hpdiUpdate() {
        triggerCollaUpdate();
        payRollActUpdate();
        payRollActTplUpdate();
    }

    // 处理hpdi_triggercolla
    private void triggerCollaUpdate() {
        // 寻找特定数据
        Set<String> entityObjectList = new HashSet<>(11);
        try (DataSet dateSet = SWCDbUtil.queryDataSet("queryTriggerCollaObject", DBRoute.of("hpdi"),
            QUERY_TRIGGER_COLLA_OBJECT_SQL, new Object[] {})) {
            while (dateSet.hasNext()) {
                Row row = dateSet.next();
                String entityObjectId = row.getString("FENTITYOBJECTID");
                // The set drops object ids shared by several triggers, so each is looked up once.
                if (!SWCStringUtils.isEmpty(entityObjectId)) {
                    entityObjectList.add(entityObjectId);
                }
            }
        }
        if (CollectionUtils.isEmpty(entityObjectList)) {
            return;
        }
        // 更新数据
        List<String> entityObjectIds = new ArrayList<>(entityObjectList);
        // One placeholder per id: three ids give ?,?,? and the query ends with FID IN(  ?,?,? ).
        String condition = entityObjectIds.stream().map(item -> "?")
            .collect(Collectors.joining(","));

        // The base query ends in a space, which keeps WHERE apart from the table name.
        String queryMetaSQL = QUERY_OBJECT_BIZAPP_SQL + "WHERE FID IN(  " + condition + " )";
        List<Object[]> objectBizAppList = new ArrayList<>();
        // Metadata is read through the sys.meta route, unlike the hpdi tables.
        try (DataSet dateSet = SWCDbUtil.queryDataSet("updateObjectMeta", DBRoute.of("sys.meta"),
            queryMetaSQL, entityObjectIds.toArray())) {
            while (dateSet.hasNext()) {
                Row row = dateSet.next();
                String fid = row.getString("FID");
                String fBizAppId = row.getString("FBIZAPPID");
                // Pair order matches the update parameters: app id for SET, entity object id for
                // WHERE.
                objectBizAppList.add(new Object[] {fBizAppId, fid});
            }
        }
        if (CollectionUtils.isEmpty(objectBizAppList)) {
            return;
        }
        // 对触发项数据进行更新
        SWCDbUtil.executeBatch(DBRoute.of("hpdi"), UPDATE_TRIGGER_BIZAPPID_SQL, objectBizAppList);
    }

    private void payRollActUpdate() {
        // 寻找特定数据
        List<Object[]> objectBizAppList = new ArrayList<>();
        try (DataSet dateSet = SWCDbUtil.queryDataSet("updatePayRollAct", DBRoute.of("hpdi"),
            QUERY_PAY_ROLL_ACT_SQL, new Object[] {})) {
            while (dateSet.hasNext()) {
                Row row = dateSet.next();
                Long fid = row.getLong("FID");
                String fBizAppId = row.getString("FBIZAPPID");
                objectBizAppList.add(new Object[] {fBizAppId, fid});
            }
        }
        // No blank act has a linked trigger with an app id, so there is nothing to write.
        if (CollectionUtils.isEmpty(objectBizAppList)) {
            return;
        }
        // 对执行计划数据进行更新
        SWCDbUtil.executeBatch(DBRoute.of("hpdi"), UPDATE_PAYROLLACT_BIZAPPID_SQL, objectBizAppList);
    }

    private void payRollActTplUpdate() {
        // 寻找特定数据
        List<Object[]> objectBizAppList = new ArrayList<>();
        // The template query only sees acts that already have an app id, including those filled
        // just above.
        try (DataSet dateSet = SWCDbUtil.queryDataSet("updatePayRollActTpl", DBRoute.of("hpdi"),
            QUERY_PAY_ROLL_ACT_TPL_SQL, new Object[] {})) {
            while (dateSet.hasNext()) {
                Row row = dateSet.next();
                Long fid = row.getLong("FID");
                String fBizAppId = row.getString("FBIZAPPID");
                objectBizAppList.add(new Object[] {fBizAppId, fid});
            }
        }
        if (CollectionUtils.isEmpty(objectBizAppList)) {
            return;
        }
        // 对执行计划模板数据进行更新
        SWCDbUtil.executeBatch(DBRoute.of("hpdi"), UPDATE_PAYROLLACTTPL_BIZAPPID_SQL,
            objectBizAppList);
    }

}
