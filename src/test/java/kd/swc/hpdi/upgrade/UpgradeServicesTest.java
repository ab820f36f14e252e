/*
 * Tests the upgrade services that UpgradeRunner executes for the hpdi app. Each test seeds tables
 * through the HostTestCase helpers (sql, row, record/addRow/save) and runs the whole upgrade. It
 * then reads the rows back with rows or stored. The result map is keyed by service name, so a test
 * checks only the service it targets even though every other service runs too. Some tests run the
 * upgrade twice. This shows that a service reacts to data changed between runs, or that a second
 * pass adds nothing.
 */
package kd.swc.hpdi.upgrade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.service.upgrade.UpgradeRunner;
import kd.swc.hpdi.HostTestCase;

/** The upgrade services, run by the upgrade step after the SQL scripts. */
public class UpgradeServicesTest extends HostTestCase {

    /**
     * Runs every upgrade service with the same arguments on each call. Each call works on the
     * tables as they stand at that moment, so a test can call it again after changing data.
     */
    private static Map<String, UpgradeResult> upgrade() {
        return UpgradeRunner.run("1.0", "1", "hpdi", "hpdi.sql");
    }

    @Test
    public void bizDataRuleServiceClearsPresetDefaultsOnlyWhenAnOwnRuleIsDefault() {
        // Rule 1 is a preset rule marked default. Rule 2 is the test's own rule and starts as not
        // default, so the first run has no reason to touch rule 1 and must leave it at '1'.
        sql("insert into t_hsbs_bizdataobjrule(fid, fissyspreset, fdefault) values (1, '1', '1')");
        sql("insert into t_hsbs_bizdataobjrule(fid, fissyspreset, fdefault) values (2, '0', '0')");
        String preset = "select fdefault from t_hsbs_bizdataobjrule where fid = 1";

        assertTrue(upgrade().get("BizDataRuleSysDataService").isSuccess());
        assertEquals("1", rows(preset).get(0).get("fdefault"));

        // Once the own rule 2 is default, the second run clears the preset default ('1' becomes
        // '0') and keeps rule 2 at '1'.
        sql("update t_hsbs_bizdataobjrule set fdefault = '1' where fid = 2");
        assertTrue(upgrade().get("BizDataRuleSysDataService").isSuccess());
        assertEquals("0", rows(preset).get(0).get("fdefault"));
        assertEquals("1", rows("select fdefault from t_hsbs_bizdataobjrule where fid = 2").get(0).get("fdefault"));
    }

    @Test
    public void cloudCollaBizAppServiceFillsTriggersActsAndTemplates() {
        // Links entity hsas_salaryfile to app APP1, the value the service copies into rows whose
        // app is unset.
        sql("insert into t_meta_mainentityinfo(fid, fbizappid) values ('hsas_salaryfile', 'APP1')");
        // Trigger 10 has a blank app and an entity with a meta row, so it gets APP1. Trigger 11's
        // entity has no meta row, so its blank stays.
        sql("insert into t_hpdi_triggercolla(fid, fentityobjectid, fbizappid) values (10, 'hsas_salaryfile', ' ')");
        sql("insert into t_hpdi_triggercolla(fid, fentityobjectid, fbizappid) values (11, 'unknown_entity', ' ')");
        // Act 20 is blank and reaches trigger 10 through its entry row, so it inherits APP1. Act
        // 21 already holds KEEP, which must not be overwritten.
        sql("insert into t_hpdi_payrollact(fid, fbizappid) values (20, ' ')");
        sql("insert into t_hpdi_payrollactent(fid, ftriggercollaid) values (20, 10)");
        sql("insert into t_hpdi_payrollact(fid, fbizappid) values (21, 'KEEP')");
        sql("insert into t_hpdi_payrollactent(fid, ftriggercollaid) values (21, 10)");
        // Template 30 holds an empty string rather than a blank and links to act 20, yet still
        // ends with APP1. The value therefore flows trigger to act to template, and both ' ' and
        // '' count as unset.
        sql("insert into t_hpdi_payrollactgtpl(fid, fbizappid) values (30, '')");
        sql("insert into t_hpdi_payrollactgtplent(fid, fpayrollactid) values (30, 20)");

        assertTrue(upgrade().get("CloudCollaBizAppUpdateService").isSuccess());

        assertEquals("APP1", rows("select fbizappid from t_hpdi_triggercolla where fid = 10").get(0).get("fbizappid"));
        assertEquals(" ", rows("select fbizappid from t_hpdi_triggercolla where fid = 11").get(0).get("fbizappid"));
        assertEquals("APP1", rows("select fbizappid from t_hpdi_payrollact where fid = 20").get(0).get("fbizappid"));
        assertEquals("KEEP", rows("select fbizappid from t_hpdi_payrollact where fid = 21").get(0).get("fbizappid"));
        assertEquals("APP1", rows("select fbizappid from t_hpdi_payrollactgtpl where fid = 30").get(0).get("fbizappid"));
    }

    @Test
    public void rolePermServicesReplaceTheOldBillExportItem() {
        // R1 holds the bill entity and the old item on the same entry row, the case the services
        // rewrite.
        DynamicObject rolePerm = record("perm_roleperm", "roleid", "R1");
        addRow(rolePerm, "roleperm", "entity", "hpdi_bizdatabill", "permitem", "4730fc9f000004ae");
        save(rolePerm);
        // R2 holds the bill and the old item only on different rows
        DynamicObject split = record("perm_roleperm", "roleid", "R2");
        addRow(split, "roleperm", "entity", "hpdi_bizdatabill", "permitem", "other");
        addRow(split, "roleperm", "entity", "hpdi_bizdata", "permitem", "4730fc9f000004ae");
        save(split);
        // Two detail rows for R1 carry the old item: one on hpdi_bizdatabill and one on another
        // entity, which must survive.
        sql("insert into t_perm_rolepermdetial(fid, fentryid, froleid, fpermitemid, fbizappid, fentitytypeid)"
                + " values ('P1', 'E1', 'R1', '4730fc9f000004ae', 'APP', 'hpdi_bizdatabill')");
        sql("insert into t_perm_rolepermdetial(fid, fentryid, froleid, fpermitemid, fbizappid, fentitytypeid)"
                + " values ('P1', 'E2', 'R1', '4730fc9f000004ae', 'APP', 'hpdi_other')");

        Map<String, UpgradeResult> results = upgrade();

        assertTrue(results.get("RolePermItemUpgradeService").isSuccess());
        assertTrue(results.get("DelOldRolePermItemForBillExportService").isSuccess());
        List<Map<String, Object>> details = rows("select * from t_perm_rolepermdetial order by fpermitemid, fentitytypeid");
        // The bill's old-item detail gives way to two rows with other items, and the hpdi_other
        // row stays, so 2 - 1 + 2 = 3.
        assertEquals(3, details.size());
        assertEquals("39LBNHLBFL31", details.get(0).get("fpermitemid"));
        assertEquals("R1", details.get(0).get("froleid"));
        assertEquals("0NXW1VOPH+QV", details.get(0).get("fbizappid"));
        assertEquals("39LBPGW485E4", details.get(1).get("fpermitemid"));
        // Sorted by item and then entity, the surviving old-item row on hpdi_other comes last.
        assertEquals("hpdi_other", details.get(2).get("fentitytypeid"));
    }

    @Test
    public void promptServiceUpdatesTheFixedPrompts() {
        // Only the prompt with this fixed id is expected to be marked updated. Id 99 is the
        // control row that must stay unmarked.
        row("hbp_prompt", "id", 1408747672482902016L);
        row("hbp_prompt", "id", 99L);

        assertTrue(upgrade().get("PromptUpgradeService").isSuccess());

        assertTrue(stored("hbp_prompt", 1408747672482902016L).getBoolean("isupdated"));
        assertFalse(stored("hbp_prompt", 99L).getBoolean("isupdated"));
    }

    @Test
    public void subApiServiceAddsMissingChineseRowsOnce() {
        // Input detail 1 and output detail 2 have no language rows. Output detail 3 already has a
        // zh_CN row, so it needs none.
        sql("insert into t_hpdi_subapisetindetail(fdetailid, ffieldname) values (1, 'in1')");
        sql("insert into t_hpdi_subapisetotdetail(fdetailid, fapifieldname) values (2, 'out2')");
        sql("insert into t_hpdi_subapisetotdetail(fdetailid, fapifieldname) values (3, 'out3')");
        sql("insert into t_hpdi_subapisetotdetail_l(fpkid, fdetailid, flocaleid, fapifieldname) values ('L3', 3, 'zh_CN', 'x')");

        assertTrue(upgrade().get("SubApiMutiLangUpdateService").isSuccess());
        // The second run's result is not checked. Its purpose is to show that rerunning adds no
        // duplicates: still one input row and two output rows.
        upgrade();

        List<Map<String, Object>> in = rows("select * from t_hpdi_subapisetindetail_l");
        assertEquals(1, in.size());
        assertEquals("in1", in.get(0).get("ffieldname"));
        assertEquals("zh_CN", in.get(0).get("flocaleid"));
        List<Map<String, Object>> out = rows("select * from t_hpdi_subapisetotdetail_l order by fdetailid");
        // Two output rows: the existing L3 row for detail 3, plus a new zh_CN row for detail 2
        // copying 'out2', which sorts first by fdetailid.
        assertEquals(2, out.size());
        assertEquals("out2", out.get(0).get("fapifieldname"));
    }
}
