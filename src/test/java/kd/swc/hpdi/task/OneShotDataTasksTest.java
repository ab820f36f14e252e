/*
 * Seeds rows for each one-shot data task and starts it, either by dispatching a stored schedule
 * plan by id or by running the task class through the scheduler. The changed rows are then read
 * back through the entity store or plain SQL. Most cases end by checking that the task disabled
 * its plan or job. The bill detail update instead keeps its plan while work remains and removes it
 * once none does. Some tasks write a completion row to hsas_upgraderecord, and some tests run a
 * task again to show that the rows do not change further.
 */
package kd.swc.hpdi.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.executor.Scheduler;
import kd.swc.hpdi.HostTestCase;

/** The one-shot data tasks; each changes its rows and then disables its own plan or job. */
public class OneShotDataTasksTest extends HostTestCase {

    /**
     * Package of the task classes, prefixed to the simple class name passed to Scheduler.runTask.
     */
    private static final String PKG = "kd.swc.hpdi.business.task.";

    @Test
    public void billOrgUpdateFillsOrgFromHrBuElseRootOrg() {
        // Root org 5 is where a bill ends up when its admin org has no HR business unit.
        row("bos_org", "id", 5L, "number", "root");
        // Admin org 100 maps to HR business unit 77 for business type 107010.
        row("hrcs_manageempstrategy", "adminorg", 100L, "businesstype", 107010L, "hrbu", 77L);
        // org 0 counts as empty and is filled with 77. The bill on org 200 gets root 5, and the
        // bill already on org 9 keeps it.
        DynamicObject withBu = row("hpdi_bizdatabill", "adminorg", 100L, "org", 0L);
        DynamicObject noBu = row("hpdi_bizdatabill", "adminorg", 200L);
        DynamicObject hasOrg = row("hpdi_bizdatabill", "adminorg", 100L, "org", 9L);

        // Runs the plan with this id; the same id is later checked for being disabled.
        Scheduler.dispatchPlan("3822+MSBECH/");

        assertEquals(77L, stored("hpdi_bizdatabill", withBu.getPkValue()).getLong("org.id"));
        assertEquals(5L, stored("hpdi_bizdatabill", noBu.getPkValue()).getLong("org.id"));
        assertEquals(9L, stored("hpdi_bizdatabill", hasOrg.getPkValue()).getLong("org.id"));
        assertFalse(Scheduler.getPlan("3822+MSBECH/").isEnable());
    }

    @Test
    public void billUpdateDefaultsHandleTypeAndBillName() {
        // A bill without handletype or billname gets handletype A and its billno B1 as the zh_CN
        // bill name.
        DynamicObject old = row("hpdi_bizdatabill", "billno", "B1");
        // A bill that already has both values is left as it is.
        DynamicObject set = row("hpdi_bizdatabill", "billno", "B2", "billname", "Named", "handletype", "B");

        Scheduler.dispatchPlan("2RQP20O8AI/W");

        DynamicObject fixed = stored("hpdi_bizdatabill", old.getPkValue());
        assertEquals("A", fixed.getString("handletype"));
        assertEquals("B1", fixed.getLocaleString("billname").getLocaleValue_zh_CN());
        assertEquals("B", stored("hpdi_bizdatabill", set.getPkValue()).getString("handletype"));
        assertFalse(Scheduler.getPlan("2RQP20O8AI/W").isEnable());
    }

    @Test
    public void depempUpdateCopiesTheAssignmentsDepemp() {
        // Relation 32 has no depemp, so data on it stays at 0.
        row("hrpi_empposorgrel", "id", 31L, "depemp", 41L);
        row("hrpi_empposorgrel", "id", 32L);
        DynamicObject data = row("hpdi_bizdata", "empposorgrel", 31L);
        DynamicObject noSource = row("hpdi_bizdata", "empposorgrel", 32L);
        // Rows of hpdi_bizdatarecord are filled from their relation the same way as hpdi_bizdata
        // rows.
        DynamicObject record = row("hpdi_bizdatarecord", "empposorgrel", 31L, "depemp", 0L);

        Scheduler.dispatchPlan("3=XJH20LKJ46");

        assertEquals(41L, stored("hpdi_bizdata", data.getPkValue()).getLong("depemp.id"));
        assertEquals(0L, stored("hpdi_bizdata", noSource.getPkValue()).getLong("depemp.id"));
        assertEquals(41L, stored("hpdi_bizdatarecord", record.getPkValue()).getLong("depemp.id"));
        assertFalse(Scheduler.getPlan("3=XJH20LKJ46").isEnable());
    }

    @Test
    public void rollbackStatusAlignsUpdateRowsWithTheirAddRows() {
        // Item 8 has cycle 1. Add rows (billtype 1) carry that item, and update rows (billtype 2)
        // are matched to them by bizdatacode.
        row("hsbs_bizitem", "id", 8L, "cycle", "1");
        row("hpdi_bizdata", "bizdatacode", "C1", "billtype", "1", "bizitem", 8L, "bizdatastatus", "7");
        // For C1 the add row has status 7, so its update row moves from 3 to 7.
        DynamicObject update = row("hpdi_bizdata", "bizdatacode", "C1", "billtype", "2", "bizdatastatus", "3");
        row("hpdi_bizdata", "bizdatacode", "C2", "billtype", "1", "bizitem", 8L, "bizdatastatus", "6");
        row("hpdi_bizdata", "bizdatacode", "C2", "billtype", "1", "bizitem", 8L, "bizdatastatus", "7");
        // For C2 there are add rows at 6 and 7, and the update row ends at 6. C3 has no add row
        // and stays at 3.
        DynamicObject both = row("hpdi_bizdata", "bizdatacode", "C2", "billtype", "2", "bizdatastatus", "3");
        DynamicObject other = row("hpdi_bizdata", "bizdatacode", "C3", "billtype", "2", "bizdatastatus", "3");

        // The returned task info gives the job id used to check that the job was disabled.
        TaskInfo task = Scheduler.runTask(PKG + "BizDataRollbackStatusTask", Collections.emptyMap());

        assertEquals("7", stored("hpdi_bizdata", update.getPkValue()).getString("bizdatastatus"));
        assertEquals("6", stored("hpdi_bizdata", both.getPkValue()).getString("bizdatastatus"));
        assertEquals("3", stored("hpdi_bizdata", other.getPkValue()).getString("bizdatastatus"));
        assertFalse(Scheduler.getJob(task.getJobId()).isEnable());
    }

    @Test
    public void collaTaskArrangeUpdateLinksEntriesToTheirPayrollGroupRule() {
        // Entry 1 has payroll group 50 with rule 0, entry 2 has neither, and entry 3 already links
        // rule 60.
        sql("insert into t_hpdi_taskruleent(fentryid, fpayrollactgid, fcollaruleid) values (1, 50, 0)");
        sql("insert into t_hpdi_taskruleent(fentryid, fpayrollactgid, fcollaruleid) values (2, 0, null)");
        sql("insert into t_hpdi_taskruleent(fentryid, fpayrollactgid, fcollaruleid) values (3, 51, 60)");

        TaskInfo task = Scheduler.runTask(PKG + "CollaTaskArrangeUpdateTask", Collections.emptyMap());

        List<Map<String, Object>> rows = rows("select * from t_hpdi_taskruleent order by fentryid");
        // Entry 1 takes rule 50 from its group, along with business type 107010 and rule type
        // hpdi_collarulesal. Entry 2 stays null, and entry 3 keeps 60.
        assertEquals(50L, rows.get(0).get("fcollaruleid"));
        assertEquals(107010L, rows.get(0).get("fbiztypeid"));
        assertEquals("hpdi_collarulesal", rows.get(0).get("fcollaruletype"));
        assertEquals(null, rows.get(1).get("fcollaruleid"));
        assertEquals(60L, rows.get(2).get("fcollaruleid"));
        assertFalse(Scheduler.getJob(task.getJobId()).isEnable());
    }

    @Test
    public void billDetailUpdateAddsMissingDetailsThenDeletesItsPlan() {
        // Both entries get a raw row with item 8. Only C2 already has a detail row, so only C1
        // should receive a new one.
        DynamicObject ent = row("hpdi_bizdatabillent", "bizdatacode", "C1");
        DynamicObject done = row("hpdi_bizdatabillent", "bizdatacode", "C2");
        sql("insert into t_hpdi_bizdatabillent(fentryid, fbizitemid, fvalue) values (?, 8, '100')", ent.getPkValue());
        sql("insert into t_hpdi_bizdatabillent(fentryid, fbizitemid, fvalue) values (?, 8, '200')", done.getPkValue());
        sql("insert into t_hpdi_bizdatabilldetail(fentryid) values (?)", done.getPkValue());

        Scheduler.dispatchPlan("2XZLY8IV+3ON");

        // C1 now has one detail with item 8 and value 100, taken from its raw row.
        DynamicObjectCollection details = stored("hpdi_bizdatabillent", ent.getPkValue()).getDynamicObjectCollection("entryentity");
        assertEquals(1, details.size());
        assertEquals(8L, details.get(0).getLong("bizitem.id"));
        assertEquals("100", details.get(0).getString("value"));
        assertEquals(0, stored("hpdi_bizdatabillent", done.getPkValue()).getDynamicObjectCollection("entryentity").size());
        // The plan survives the first run.
        assertTrue(Scheduler.getPlan("2XZLY8IV+3ON") != null);

        // Once C1 also has a detail row, the next dispatch removes the plan entirely.
        sql("insert into t_hpdi_bizdatabilldetail(fentryid) values (?)", ent.getPkValue());
        Scheduler.dispatchPlan("2XZLY8IV+3ON");
        assertEquals(null, Scheduler.getPlan("2XZLY8IV+3ON"));
    }

    @Test
    public void operateHisSyncWritesBackCalcRecordsAndAbandonsRolledBackAdds() {
        // An add row C1 with salary file 70. The history rows record an add of C1 (type 1) and a
        // rollback of C2 at C1 (type 2).
        row("hpdi_bizdata", "bizdatacode", "C1", "billtype", "1", "salaryfile", 70L);
        DynamicObject add = row("hpdi_bizdataoperatehis", "operatetype", "1", "currentbizdatacode", "C1", "operatebizdatacode", "C1");
        DynamicObject back = row("hpdi_bizdataoperatehis", "operatetype", "2", "currentbizdatacode", "C1", "operatebizdatacode", "C2");
        // The same history rows are also written with item 8 and operator 5.
        sql("insert into t_hpdi_bizdataoperatehis(fid, fbizitemid, fcurrentbizdatacode, foperatebizdatacode, foperatetype, foperater)"
                + " values (?, 8, 'C1', 'C1', '1', 5)", add.getPkValue());
        sql("insert into t_hpdi_bizdataoperatehis(fid, fbizitemid, fcurrentbizdatacode, foperatebizdatacode, foperatetype, foperater)"
                + " values (?, 8, 'C1', 'C2', '2', 5)", back.getPkValue());

        TaskInfo task = Scheduler.runTask(PKG + "BizDataOperateHisSyncTask", Collections.emptyMap());

        // Ordered by optype. As text, 10 sorts ahead of 5, which is the order the assertions rely
        // on.
        DynamicObject[] records = DataStore.query("hsas_bizdatabsledrecord", null, "optype", 0, 0);
        assertEquals(2, records.length);
        // The rollback becomes optype 10 with opbizdatacode C2, and the add becomes optype 5 with
        // salary file 70. Both are abandoned, and the history rows are rewritten to the same new
        // types.
        assertEquals("10", records[0].getString("optype"));
        assertEquals("1", records[0].getString("isabandon"));
        assertEquals("5", records[1].getString("optype"));
        assertEquals("1", records[1].getString("isabandon"));
        assertEquals(70L, records[1].getLong("salaryfile.id"));
        assertEquals("C2", records[0].getString("opbizdatacode"));
        assertEquals("5", stored("hpdi_bizdataoperatehis", add.getPkValue()).getString("operatetype"));
        assertEquals("10", stored("hpdi_bizdataoperatehis", back.getPkValue()).getString("operatetype"));
        // Completion is stored as the upgrade record task_operatehis_sync_hsas.
        DynamicObject[] upgrade = query("hsas_upgraderecord");
        assertEquals("task_operatehis_sync_hsas", upgrade[0].getString("number"));
        assertTrue(upgrade[0].getBoolean("issuccess"));
        assertFalse(Scheduler.getJob(task.getJobId()).isEnable());
    }

    @Test
    public void transSalaryStatusCopiesDataStatusToBillEntriesOnce() {
        DynamicObject bill = row("hpdi_bizdatabill", "billno", "B1");
        // Entry C1 has no status yet. Entry C2 already has 1, which data status 4 must not
        // overwrite.
        DynamicObject ent = row("hpdi_bizdatabillent", "bizdatabillid", bill.getLong("id"), "bizdatacode", "C1");
        DynamicObject other = row("hpdi_bizdatabillent", "bizdatabillid", bill.getLong("id"), "bizdatacode", "C2",
                "enttranssalarystatus", "1");
        // Data C1 (status 3, submission 1) and C2 (status 4, submission 0), both under apply
        // number B1.
        sql("insert into t_hpdi_bizdata(fid, fbizdatacode, fbizdatastatus, fapplyno, fsubmission) values (1, 'C1', '3', 'B1', '1')");
        sql("insert into t_hpdi_bizdata(fid, fbizdatacode, fbizdatastatus, fapplyno, fsubmission) values (2, 'C2', '4', 'B1', '0')");

        TaskInfo task = Scheduler.runTask(PKG + "BizDataTransSalaryStatusTask", Collections.emptyMap());

        assertEquals("3", stored("hpdi_bizdatabillent", ent.getPkValue()).getString("enttranssalarystatus"));
        assertEquals("1", stored("hpdi_bizdatabillent", other.getPkValue()).getString("enttranssalarystatus"));
        // The bill is flagged as changed, which is the flag the bill push-status recount reads.
        assertEquals("1", stored("hpdi_bizdatabill", bill.getPkValue()).getString("ischange"));
        DynamicObject upgrade = query("hsas_upgraderecord")[0];
        assertTrue(upgrade.getBoolean("issuccess"));
        // The upgrade record stores 1 as lastdataid.
        assertEquals(1L, upgrade.getLong("lastdataid"));
        assertFalse(Scheduler.getJob(task.getJobId()).isEnable());

        // After the data status changes and the task runs again, the entry still reads 3, so the
        // copy happens only once.
        sql("update t_hpdi_bizdata set fbizdatastatus = '6' where fid = 1");
        Scheduler.runTask(PKG + "BizDataTransSalaryStatusTask", Collections.emptyMap());
        assertEquals("3", stored("hpdi_bizdatabillent", ent.getPkValue()).getString("enttranssalarystatus"));
    }

    @Test
    public void cloudCollaBizAppUpdateFillsTriggerActAndTemplate() {
        // Object OBJ1 belongs to APP1. The app flows to the trigger on OBJ1, the payroll act
        // listing that trigger, and the template listing that act.
        row("bos_entityobject", "id", "OBJ1", "bizappid", "APP1");
        DynamicObject trigger = row("hpdi_triggercolla", "entityobject", "OBJ1");
        DynamicObject act = record("hpdi_payrollact");
        addRow(act, "entryentity", "triggercolla", trigger.getLong("id"));
        save(act);
        DynamicObject tpl = record("hpdi_payrollactgtpl");
        addRow(tpl, "entryentity", "payrollact", act.getLong("id"));
        save(tpl);

        Scheduler.dispatchPlan("33ENNE4Y4OEI");

        assertEquals("APP1", stored("hpdi_triggercolla", trigger.getPkValue()).getString("bizapp.id"));
        assertEquals("APP1", stored("hpdi_payrollact", act.getPkValue()).getString("bizapp.id"));
        assertEquals("APP1", stored("hpdi_payrollactgtpl", tpl.getPkValue()).getString("bizapp.id"));
        assertFalse(Scheduler.getPlan("33ENNE4Y4OEI").isEnable());
    }

    @Test
    public void taskRuleUpdateSceneTakesThePayrollGroupsScene() {
        // Payroll group 90 has scene 55. The rule lists groups 0 and 90 and ends with scene 55.
        row("hsas_payrollactg", "id", 90L, "scene", 55L);
        DynamicObject rule = record("hpdi_taskrule");
        addRow(rule, "entryentity", "payrollactg", 0L);
        addRow(rule, "entryentity", "payrollactg", 90L);
        save(rule);
        // A rule that already has scene 56 keeps it.
        DynamicObject withScene = row("hpdi_taskrule", "scene", 56L);

        Scheduler.dispatchPlan("3I/9B48CUJH+");

        assertEquals(55L, stored("hpdi_taskrule", rule.getPkValue()).getLong("scene.id"));
        assertEquals(56L, stored("hpdi_taskrule", withScene.getPkValue()).getLong("scene.id"));
        assertFalse(Scheduler.getPlan("3I/9B48CUJH+").isEnable());
    }

    @Test
    public void updateCollaRuleAndFieldRuleCopiesPayrollGroupsOnce() {
        // Payroll group G1 with its name row, one entry, one field rule detail (policy 4, act 6,
        // field amount) and its use-org rows.
        sql("insert into t_hsas_payrollactg(fid, fboid, fnumber, fname, fiscurrentversion, fenable, fstatus, fctrlstrategy)"
                + " values (1, 1, 'G1', 'Group', '1', '1', 'C', '5')");
        sql("insert into t_hsas_payrollactg_l(fpkid, fid, flocaleid, fname) values ('L1', 1, 'zh_CN', 'Group')");
        sql("insert into t_hsas_payrollactgent(fid, fentryid, fseq) values (1, 2, 1)");
        sql("insert into t_hsas_actgfruledetail(fdetailid, fentryid, fpolicyid, fpayrollactid, ffieldkey) values (3, 2, 4, 6, 'amount')");
        sql("insert into t_hsas_payrollactg_u(fdataid, fcreateorgid, fuseorgid) values (1, 100, 100)");
        sql("insert into t_hsas_payrollactgusereg(fdataid, fuseorgid, fcreateorgid) values (1, 100, 100)");

        // The plan runs and then the task class runs again. Each copied table still holds one row,
        // so the second run adds nothing.
        Scheduler.dispatchPlan("3W/QQ04J8=VO");
        Scheduler.runTask(PKG + "UpdateCollaRuleAndFieldRuleTask", Collections.emptyMap());

        assertEquals("G1", rows("select * from t_hpdi_collarulesal").get(0).get("fnumber"));
        assertEquals(1, rows("select * from t_hpdi_collarulesal").size());
        assertEquals(1, rows("select * from t_hpdi_collarulesal_l").size());
        assertEquals(1, rows("select * from t_hpdi_crsalent").size());
        // Policy 4 becomes the detail's field rule id and the field rule's own id. That rule is
        // numbered with the prefix G1_I, is enabled and has field amount.
        assertEquals(4L, rows("select * from t_hpdi_crsalfrdetail").get(0).get("ffieldruleid"));
        assertEquals(1, rows("select * from t_hpdi_collarulesal_u").size());
        List<Map<String, Object>> fieldRules = rows("select * from t_hpdi_fieldrule");
        assertEquals(1, fieldRules.size());
        assertEquals(4L, fieldRules.get(0).get("fid"));
        assertTrue(((String) fieldRules.get(0).get("fnumber")).startsWith("G1_I"));
        assertEquals("1", fieldRules.get(0).get("fenable"));
        assertEquals("amount", fieldRules.get(0).get("ffieldname"));
        assertEquals(1, rows("select * from t_hpdi_fieldrule_u").size());
        assertEquals(1, rows("select * from t_hpdi_fieldruleusereg").size());
        assertEquals("zh_CN", rows("select * from t_hpdi_fieldrule_l").get(0).get("flocaleid"));
        assertFalse(Scheduler.getPlan("3W/QQ04J8=VO").isEnable());
    }

    @Test
    public void operateHisSyncStoresARolledBackUpdateOnceUnderTheRollbackUpdateType() {
        // A rolled-back update, with both the current and the operated code C1 and type 2.
        DynamicObject back = row("hpdi_bizdataoperatehis", "operatetype", "2", "currentbizdatacode", "C1", "operatebizdatacode", "C1");
        sql("insert into t_hpdi_bizdataoperatehis(fid, fbizitemid, fcurrentbizdatacode, foperatebizdatacode, foperatetype, foperater)"
                + " values (?, 8, 'C1', 'C1', '2', 5)", back.getPkValue());

        Scheduler.runTask(PKG + "BizDataOperateHisSyncTask", Collections.emptyMap());
        // A rerun, as after a failed run: the same history rows are read again.
        DataStore.delete("hsas_upgraderecord", (QFilter[]) null);
        Scheduler.runTask(PKG + "BizDataOperateHisSyncTask", Collections.emptyMap());

        // Only one record exists after two runs, with optype 25, and the history row is rewritten
        // to 25 as well.
        DynamicObject[] records = DataStore.query("hsas_bizdatabsledrecord", null, null, 0, 0);
        assertEquals(1, records.length);
        assertEquals("25", records[0].getString("optype"));
        assertEquals("25", stored("hpdi_bizdataoperatehis", back.getPkValue()).getString("operatetype"));
    }
}
