/*
 * Runs the save, enable, disable and delete operations of field rules through execute, then reads
 * the stored rows back to check the result. Policies are seeded and read with the policy and
 * enabled helpers imported from PayRollActGrpOpTest. Each test seeds its rows first, runs one or
 * two operations, and only then asserts. A failed operation therefore shows up through the
 * messages of its OperationResult. The last test gives a policy a non-numeric rule order so that
 * enabling fails, then checks that the policy, the field rule and the colla rule that references
 * it keep their earlier state.
 */
package kd.swc.hpdi.cloudcolla;

import static kd.swc.hpdi.cloudcolla.PayRollActGrpOpTest.enabled;
import static kd.swc.hpdi.cloudcolla.PayRollActGrpOpTest.policy;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.swc.hpdi.HostTestCase;

/** Save, enable, disable and delete of field rules. */
public class FieldRuleOpTest extends HostTestCase {

    /**
     * Entity number of the field rule, used by every execute and stored call in this class.
     */
    static final String RULE = "hpdi_fieldrule";

    /**
     * Three rules share one trigger, and each covers one naming case. With entrytype 1 and a known
     * field key, the caption set on the trigger object's metadata goes into both fieldname and
     * showfieldname. With entrytype 1 and an unknown key, the rule keeps the name it was given.
     * With entrytype 2, the rule keeps its typed name even though its key is known.
     */
    @Test
    public void saveNamesTheFieldFromTheTriggerObjectAndDeletesTheOldPolicy() {
        // The trigger object's field and its caption, as the designer would declare them.
        row("hsas_salaryfile", "salarystd", "S1");
        // The caption is set on the cached entity type of the trigger object, and the named rule's
        // stored fieldname and showfieldname must equal it.
        EntityMetadataCache.getDataEntityType("hsas_salaryfile").getProperty("salarystd")
            .setDisplayName(new LocaleString("定调薪标准"));
        DynamicObject trigger = row("hsbs_triggercolla", "entityobject",
            row("bos_entityobject", "number", "hsas_salaryfile"));
        // Only the policy whose id is passed as oldPolicyId is expected to be deleted; the second
        // policy shows that other policies survive the save.
        DynamicObject oldPolicy = policy("P0", true);
        DynamicObject kept = policy("P1", true);
        DynamicObject named = row(RULE, "name", "FR", "entrytype", "1", "fieldkey", "salarystd", "triggercolla", trigger);
        DynamicObject unknown = row(RULE, "name", "FR3", "entrytype", "1", "fieldkey", "nosuch", "fieldname", "旧",
            "triggercolla", trigger);
        DynamicObject typed = row(RULE, "name", "FR2", "entrytype", "2", "fieldkey", "salarystd", "fieldname", "自填",
            "triggercolla", trigger);
        OperateOption option = OperateOption.create();
        // The id travels as a string option variable.
        option.setVariableValue("oldPolicyId", oldPolicy.getString("id"));

        // All three rules go through a single save call.
        OperationResult result = execute("save", RULE, option, named, unknown, typed);

        // The operation's messages serve as the assertion text, so a refused save reports why it
        // was refused.
        assertTrue(messages(result).toString(), result.isSuccess());
        assertEquals("定调薪标准", stored(RULE, named.getPkValue()).getString("fieldname"));
        assertEquals("定调薪标准", stored(RULE, named.getPkValue()).getString("showfieldname"));
        assertEquals("旧", stored(RULE, unknown.getPkValue()).getString("fieldname"));
        assertEquals("自填", stored(RULE, typed.getPkValue()).getString("fieldname"));
        assertNull(stored("brm_policy_edit", oldPolicy.getPkValue()));
        assertNotNull(stored("brm_policy_edit", kept.getPkValue()));
    }

    @Test
    public void enableAndDisableSwitchThePolicies() {
        // The rule starts at enable 0 with a disabled policy. enabledThen records the policy state
        // between the two operations, because after disable the same helper reads false.
        DynamicObject policy = policy("P1", false);
        DynamicObject rule = row(RULE, "name", "FR", "status", "C", "enable", "0", "policy", policy);

        OperationResult enable = execute("enable", RULE, null, rule);
        boolean enabledThen = enabled(policy);
        // Disable runs on the row as stored after enable, not on the in-memory rule, so it acts on
        // the values the enable saved.
        OperationResult disable = execute("disable", RULE, null, stored(RULE, rule.getPkValue()));

        assertTrue(messages(enable).toString(), enable.isSuccess());
        assertTrue(enabledThen);
        assertTrue(messages(disable).toString(), disable.isSuccess());
        assertFalse(enabled(policy));
        assertEquals("0", stored(RULE, rule.getPkValue()).getString("enable"));
    }

    /**
     * Deleting the rule removes the policy it references, while an unrelated policy stays.
     */
    @Test
    public void deleteRemovesTheRuleAndItsPolicy() {
        DynamicObject policy = policy("P1", true);
        DynamicObject kept = policy("P2", true);
        DynamicObject rule = row(RULE, "name", "FR", "policy", policy);

        OperationResult result = execute("delete", RULE, null, rule);

        assertTrue(messages(result).toString(), result.isSuccess());
        assertNull(stored(RULE, rule.getPkValue()));
        assertNull(stored("brm_policy_edit", policy.getPkValue()));
        assertNotNull(stored("brm_policy_edit", kept.getPkValue()));
    }

    /** A policy the engine can't take (its rule order isn't a number) aborts the field rule and the colla rule enable. */
    @Test
    public void anEngineFailureAbortsTheEnableWithTheDefaultError() {
        // The policy is saved again after its first rule entry gets a non-numeric order, so the
        // stored copy carries the bad value.
        DynamicObject policy = policy("P1", false);
        policy.getDynamicObjectCollection("entryrulelist").get(0).set("ruleorder", "first");
        save(policy);
        DynamicObject rule = row(RULE, "name", "FR", "status", "A", "enable", "0", "policy", policy);
        DynamicObject collaRule = row("hpdi_collarulesal", "name", "CR", "enable", "0");
        // The colla rule reaches the field rule through a subentry under a new entry row, so
        // enabling the colla rule also meets the bad policy.
        addRow(addRow(collaRule, "entryentity"), "fieldrulesubentryentity", "frfieldrule", rule);

        OperationResult ruleEnable = execute("enable", RULE, null, rule);
        OperationResult collaEnable = execute("enable", "hpdi_collarulesal", null, collaRule);

        // Both operations report the same default error text.
        assertEquals("操作出现错误，请联系系统管理员。", ruleEnable.getMessage());
        assertEquals("操作出现错误，请联系系统管理员。", collaEnable.getMessage());
        // Nothing is switched by the failed operations: the policy stays disabled, the rule keeps
        // enable 0 and status A, and the colla rule keeps enable 0.
        assertFalse(enabled(policy));
        assertEquals("0", stored(RULE, rule.getPkValue()).getString("enable"));
        assertEquals("A", stored(RULE, rule.getPkValue()).getString("status"));
        assertEquals("0", stored("hpdi_collarulesal", collaRule.getPkValue()).getString("enable"));
    }
}
