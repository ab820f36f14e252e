/*
 * Saves or enables hpdi_subapiset records through the operation executor, with or without an
 * OperateOption, and checks the validator messages a rejected save returns. A setting is made of
 * API rows, each with input rows that hold only a source and output rows that hold only a mapped
 * key. The option variable deleteEnabledDataIds carries a bracketed id list of other settings. A
 * successful save disables those settings, and a malformed list makes enable fail.
 */
package kd.swc.hpdi.subapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.swc.hpdi.HostTestCase;

/** Saving a sub-API setting (hpdi_subapiset) with its validators, and disabling the others. */
public class SubApiSettingOpTest extends HostTestCase {

    /** An API parameter row: the API, whether it converts to the target, its input sources and output keys. */
    private static DynamicObject entry(DynamicObject set, DynamicObject api, boolean convert, DynamicObject target,
            String[] sources, String... mapKeys) {
        // Adds one API row. A null target is allowed so that the missing-business-object message
        // can be provoked.
        DynamicObject entry = addRow(set, "entryentity", "apideploy", api, "isconvertobject", convert, "targetobject",
            target);
        // Each source becomes its own input row, so an empty string and a null each count as a row
        // without a source.
        for (String source : sources) {
            addRow(entry, "inputsubentryentity", "fieldsource", source);
        }
        // Mapped keys become output rows in order, so the second key is reported as row 2.
        for (String key : mapKeys) {
            addRow(entry, "outputsubentryentity", "mapfieldkey", key);
        }
        return entry;
    }

    /**
     * Returns the operation result of a save; option may be null.
     */
    private static OperationResult save(DynamicObject set, OperateOption option) {
        return execute("save", "hpdi_subapiset", option, set);
    }

    @Test
    public void savingAValidSettingStoresItAndDisablesTheListedEnabledOnes() {
        // An already enabled setting S0 whose id goes into the option, so saving S1 should set its
        // enable to 0.
        DynamicObject other = row("hpdi_subapiset", "number", "S0", "enable", "1");
        DynamicObject api = row("hrcs_apiregister", "number", "API1", "name", "Job");
        DynamicObject target = row("bos_entityobject", "number", "hsas_empjobrel");
        DynamicObject set = record("hpdi_subapiset", "number", "S1", "enable", "1");
        entry(set, api, true, target, new String[] {"personId"}, "job_id", "level");
        OperateOption option = OperateOption.create();
        // The list is built from the stored id, for example [123] for id 123.
        option.setVariableValue("deleteEnabledDataIds", "[" + other.getLong("id") + "]");

        OperationResult result = save(set, option);

        assertTrue(messages(result).toString(), result.isSuccess());
        assertEquals("S1", stored("hpdi_subapiset", result.getSuccessPkIds().get(0)).getString("number"));
        // S0 is disabled as a side effect of saving S1.
        assertEquals("0", stored("hpdi_subapiset", other.getPkValue()).getString("enable"));
    }

    @Test
    public void enablingWithBadIdsFailsTheOperation() {
        DynamicObject set = row("hpdi_subapiset", "number", "S1", "enable", "0");
        OperateOption option = OperateOption.create();
        // An unterminated list makes the whole enable fail, and the setting keeps enable 0.
        option.setVariableValue("deleteEnabledDataIds", "[1,");
        OperationResult result = execute("enable", "hpdi_subapiset", option, set);
        assertFalse(result.isSuccess());
        assertEquals("0", stored("hpdi_subapiset", set.getPkValue()).getString("enable"));
    }

    @Test
    public void aConvertingRowNeedsATargetAndLegalMappedKeys() {
        DynamicObject api = row("hrcs_apiregister", "number", "API1", "name", "Job");
        DynamicObject set = record("hpdi_subapiset");
        // Keys ok_1, 1abc and a-b: the second starts with a digit and the third holds a hyphen,
        // and both are reported together as rows 2 and 3.
        entry(set, api, true, null, new String[] {"personId"}, "ok_1", "1abc", "a-b");
        OperationResult result = save(set, null);
        // Exactly two messages: one for the missing target and one listing both bad rows. Nothing
        // is stored.
        assertEquals(2, messages(result).size());
        assertTrue(messages(result).contains("请按要求填写API参数配置“Job”的“业务对象”。"));
        assertTrue(messages(result).contains("API参数配置中“Job”的返回参数的第2、3行“对应字段标识”不符合规范，请重新填写。"));
        assertEquals(0, query("hpdi_subapiset").length);
    }

    @Test
    public void mappedKeysAndSourcesAreCheckedAcrossTheRows() {
        DynamicObject job = row("hrcs_apiregister", "number", "API1", "name", "Job");
        DynamicObject edu = row("hrcs_apiregister", "number", "API2", "name", "Edu");
        DynamicObject rel = row("hrcs_apiregister", "number", "API3", "name", "Rel");
        DynamicObject plain = row("hrcs_apiregister", "number", "API4", "name", "Plain");
        DynamicObject target = row("bos_entityobject", "number", "hsas_empjobrel");
        DynamicObject set = record("hpdi_subapiset");
        // Job and Edu both convert to the same target, and Job repeats key a within its own rows.
        entry(set, job, true, target, new String[] {"personId"}, "a", "a", "b");
        // Edu's only sources are an empty string and a null, which trips the all-sources-empty
        // check.
        entry(set, edu, true, target, new String[] {"", null}, "c");
        // Rel and Plain do not convert, yet they share the output key x, which is reported as a
        // duplicate across rows.
        entry(set, rel, false, null, new String[] {"personId"}, "x");
        // Plain mixes an empty source with a filled one, which raises no message, unlike Edu.
        entry(set, plain, false, null, new String[] {"", "employeeId"}, "x");
        List<String> errors = messages(save(set, null));
        // Four messages, one per problem; the list itself is the assertion text on failure.
        assertEquals(errors.toString(), 4, errors.size());
        assertTrue(errors.contains("“Job”、“Edu”不允许转换成同一个业务对象，请修改后再试。"));
        assertTrue(errors.contains("“Rel”、“Plain”中存在相同的对应字段标识“x”，请修改后再试。"));
        assertTrue(errors.contains("“Job”中存在相同的对应字段标识“a”，请修改后再试。"));
        assertTrue(errors.contains("“Edu”中请求参数的“来源字段”不允许全部为空，请修改后再试。"));
    }
}
