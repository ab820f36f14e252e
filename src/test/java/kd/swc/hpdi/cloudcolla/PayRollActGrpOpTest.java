/*
 * Runs the operations of the colla rule entities through execute, then checks the stored rules and
 * the brm_policy_edit policies they point to. The static helpers policy and enabled are also used
 * by FieldRuleOpTest. policy saves a policy with one rule entry, and enabled reads its flag back
 * from storage. collaRule builds a rule at status A, enable 0 and current version, then returns
 * its stored copy, so the tests act on persisted rows. The tests cover which policies each
 * operation switches on or off, removes, or leaves alone.
 */
package kd.swc.hpdi.cloudcolla;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.swc.hpdi.HostTestCase;

/** Save (policy messages, field mapping), enable, disable, delete and history confirm of colla rules. */
public class PayRollActGrpOpTest extends HostTestCase {

    /**
     * Entity number of the salary colla rule, the entity most tests here use.
     */
    static final String SAL = "hpdi_collarulesal";

    /**
     * Saves a policy whose number doubles as its name, with a single rule entry numbered from it;
     * for example, P1 gives the rule number P1-1. The method returns what save returns.
     */
    static DynamicObject policy(String number, boolean enable) {
        DynamicObject policy = row("brm_policy_edit", "number", number, "name", number, "enable", enable);
        addRow(policy, "entryrulelist", "rulenumber", number + "-1");
        return save(policy);
    }

    static boolean enabled(DynamicObject policy) {
        // Reads the stored row rather than the passed object, so it sees what later operations
        // wrote.
        return stored("brm_policy_edit", policy.getPkValue()).getBoolean("enable");
    }

    /** A colla rule with the pre-execution policy and one entry per field rule. */
    private static DynamicObject collaRule(String entity, DynamicObject policy, DynamicObject... fieldRules) {
        DynamicObject rule = row(entity, "name", "CR", "number", "CR1", "status", "A", "enable", "0", "policy", policy,
            "iscurrentversion", "1");
        // Each field rule gets its own entry row holding one subentry, so n field rules give n
        // entries.
        for (DynamicObject fieldRule : fieldRules) {
            addRow(addRow(rule, "entryentity"), "fieldrulesubentryentity", "frfieldrule", fieldRule);
        }
        save(rule);
        // Returns the stored copy, so callers pass a persisted row, with its saved id, to execute.
        return stored(entity, rule.getPkValue());
    }

    private static DynamicObject entityObject(String number) {
        // Number and name carry the same value, and the mapping error message names the object by
        // it.
        return row("bos_entityobject", "number", number, "name", number);
    }

    /**
     * The form passes policy check results as a JSON string array in
     * batchValidPolicyResultMsgList. A save with that option is refused, with each string reported
     * as its own message. The same rule saved with a fresh option goes through.
     */
    @Test
    public void saveReportsThePolicyMessagesTheFormPassed() {
        DynamicObject rule = record(SAL, "name", "CR2");
        OperateOption option = OperateOption.create();
        option.setVariableValue("batchValidPolicyResultMsgList", "[\"规则1无效\",\"规则2无效\"]");

        OperationResult refused = execute("save", SAL, option, rule);
        OperationResult saved = execute("save", SAL, OperateOption.create(), rule);

        assertEquals("[规则1无效, 规则2无效]", messages(refused).toString());
        assertTrue(messages(saved).toString(), saved.isSuccess());
        assertEquals("CR2", stored(SAL, rule.getPkValue()).getString("name"));
    }

    /**
     * Of three trigger objects, only the salary file and the person have ismustfieldmapping 1. The
     * payroll group has 0 and needs no mapping.
     */
    @Test
    public void saveNeedsAFieldMappingForEachObjectOfAMandatoryTrigger() {
        DynamicObject file = entityObject("hsas_salaryfile");
        DynamicObject person = entityObject("hrpi_person");
        DynamicObject act = row("hsbs_payrollact", "name", "定调薪");
        for (DynamicObject object : new DynamicObject[] {file, person, entityObject("hsas_payrollgrp")}) {
            DynamicObject trigger = row("hsbs_triggercolla", "entityobject", object,
                "ismustfieldmapping", object == file || object == person ? "1" : "0");
            addRow(act, "entryentity", "triggercolla", trigger);
        }
        save(act);
        DynamicObject rule = row("hpdi_collaruletax", "name", "CR");
        // The entry points at the stored act, so its trigger entries come with it.
        DynamicObject entry = addRow(rule, "entryentity", "payrollact", stored("hsbs_payrollact", act.getPkValue()));
        // The first save maps only the person. The salary file, the other mandatory object, is
        // missing, and the message names it together with the act's name.
        addRow(addRow(entry, "subentryentity"), "actgfieldmapobj", "fbasedataid", person);

        OperationResult refused = execute("save", "hpdi_collaruletax", null, rule);
        // Adding the salary file to the same subentry completes the mandatory set. The unmapped
        // payroll group does not block the second save.
        addRow(entry.getDynamicObjectCollection("subentryentity").get(0), "actgfieldmapobj", "fbasedataid", file);
        OperationResult saved = execute("save", "hpdi_collaruletax", null, rule);

        assertEquals("[字段取值设置面板的“定调薪”的“hsas_salaryfile”未选择字段映射方案，不能保存。]",
            messages(refused).toString());
        assertTrue(messages(saved).toString(), saved.isSuccess());
    }

    /**
     * Enable switches on the pre-execution policy, the field rule's policy and that policy's first
     * rule entry. It also moves the referenced field rule from status A and enable 0 to status C
     * and enable 1.
     */
    @Test
    public void enableEnablesThePoliciesAndTheReferencedFieldRules() {
        DynamicObject prePolicy = policy("P1", false);
        DynamicObject rulePolicy = policy("P2", false);
        DynamicObject fieldRule = row("hpdi_fieldrule", "name", "FR", "status", "A", "enable", "0", "policy", rulePolicy);
        DynamicObject rule = collaRule(SAL, prePolicy, fieldRule);

        OperationResult result = execute("enable", SAL, null, rule);

        assertTrue(messages(result).toString(), result.isSuccess());
        assertEquals("1", stored(SAL, rule.getPkValue()).getString("enable"));
        assertTrue(enabled(prePolicy));
        assertTrue(enabled(rulePolicy));
        assertTrue(stored("brm_policy_edit", rulePolicy.getPkValue()).getDynamicObjectCollection("entryrulelist")
            .get(0).getBoolean("ruleenable"));
        fieldRule = stored("hpdi_fieldrule", fieldRule.getPkValue());
        assertEquals("C", fieldRule.getString("status"));
        assertEquals("1", fieldRule.getString("enable"));
    }

    @Test
    public void disableDisablesOnlyThePreExecutionPolicy() {
        // Both policies start enabled; afterwards only the pre-execution policy is expected to be
        // off.
        DynamicObject prePolicy = policy("P1", true);
        DynamicObject rulePolicy = policy("P2", true);
        DynamicObject rule = collaRule("hpdi_collarulecdm", prePolicy,
            row("hpdi_fieldrule", "status", "C", "enable", "1", "policy", rulePolicy));
        // Set on the returned stored copy before disable runs, so the operation acts on an enabled
        // rule.
        rule.set("enable", "1");

        OperationResult result = execute("disable", "hpdi_collarulecdm", null, rule);

        assertTrue(messages(result).toString(), result.isSuccess());
        assertEquals("0", stored("hpdi_collarulecdm", rule.getPkValue()).getString("enable"));
        assertFalse(enabled(prePolicy));
        assertTrue(enabled(rulePolicy));
    }

    /** Also when no field rule carries a policy. */
    @Test
    public void deleteRemovesTheRuleAndItsPreExecutionPolicy() {
        DynamicObject prePolicy = policy("P1", true);
        DynamicObject kept = policy("P2", true);
        // This field rule has only a name and no policy.
        DynamicObject rule = collaRule("hpdi_collarulecsi", prePolicy, row("hpdi_fieldrule", "name", "FR"));

        OperationResult result = execute("delete", "hpdi_collarulecsi", null, rule);

        assertTrue(messages(result).toString(), result.isSuccess());
        assertNull(stored("hpdi_collarulecsi", rule.getPkValue()));
        assertNull(stored("brm_policy_edit", prePolicy.getPkValue()));
        assertNotNull(stored("brm_policy_edit", kept.getPkValue()));
    }

    /**
     * The change row takes the current rule's id as its boid and is not the current version.
     * Confirming it sets its status to C, turns off the current version's policy and leaves the
     * change's own policy on.
     */
    @Test
    public void confirmingAHistoryChangeDisablesThePolicyOfTheCurrentVersion() {
        DynamicObject currentPolicy = policy("P1", true);
        DynamicObject changePolicy = policy("P2", true);
        DynamicObject current = collaRule(SAL, currentPolicy);
        DynamicObject change = row(SAL, "boid", current.getLong("id"), "iscurrentversion", "0", "status", "A",
            "policy", changePolicy);

        OperationResult result = execute("auditconfirmchange", SAL, null, change);

        assertTrue(messages(result).toString(), result.isSuccess());
        assertEquals("C", stored(SAL, change.getPkValue()).getString("status"));
        assertFalse(enabled(currentPolicy));
        assertTrue(enabled(changePolicy));
    }

    @Test
    public void disableKeepsTheUsableRangeOfThePolicy() {
        // Org 100 sits under root org 1, giving the policy a usable-range entry that includes
        // sub-orgs.
        DynamicObject root = row("bos_org", "id", 1L, "name", "root");
        DynamicObject org = row("bos_org", "id", 100L, "name", "O1", "parent", root);
        DynamicObject prePolicy = policy("P1", true);
        // The range entry is added to the already saved policy, which is then saved again.
        addRow(prePolicy, "entrybulist", "entitybu", org, "containssub", Boolean.TRUE);
        save(prePolicy);
        DynamicObject rule = collaRule("hpdi_collarulecdm", prePolicy);
        rule.set("enable", "1");

        OperationResult result = execute("disable", "hpdi_collarulecdm", null, rule);

        assertTrue(messages(result).toString(), result.isSuccess());
        DynamicObject policy = stored("brm_policy_edit", prePolicy.getPkValue());
        assertFalse(policy.getBoolean("enable"));
        // After disable, exactly one range entry remains, and it still points at org 100.
        assertEquals(1, policy.getDynamicObjectCollection("entrybulist").size());
        assertEquals(100L, policy.getDynamicObjectCollection("entrybulist").get(0).getLong("entitybu.id"));
    }
}
