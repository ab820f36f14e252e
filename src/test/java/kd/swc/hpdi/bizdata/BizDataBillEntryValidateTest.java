/*
 * Runs save_validate on hpdi_bizdatabillent entries built from the fixture, and compares the exact
 * messages and success ids. Outside an import, messages carry the row number of the entry within
 * the call. With OPERATE_SRC set to import, the rules run as a chain: a row that fails leaves the
 * chain, and its message has no row prefix. Several rules read data already stored, such as other
 * bills, submitted business data and item group limits. That is why each test seeds those rows
 * before validating.
 */
package kd.swc.hpdi.bizdata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;

/** save_validate on bill entries and the rules it rests on. */
public class BizDataBillEntryValidateTest extends BizDataBillFixture {

    /**
     * The option may be null, which gives the plain, non-import run.
     */
    private static OperationResult validate(OperateOption option, DynamicObject... entries) {
        return execute("save_validate", "hpdi_bizdatabillent", option, entries);
    }

    @Test
    public void validEntriesPassAndBadOnesGetTheirRowMessage() {
        seed("1", "1", 5);
        DynamicObject bill = bill("1", "A");
        DynamicObject good = entry(bill, "C1", decimalItem, "8.5", date("2026-01-10"));
        DynamicObject late = entry(bill, "C2", decimalItem, "3", date("2026-02-03"));
        OperationResult result = validate(OperateOption.create(), good, late);
        // Row 2's date 2026-02-03 lies after the period end 2026-01-31. Only the first entry
        // succeeds.
        assertEquals("[“业务数据”第2行，生效日期需在薪资期间开始/结束日期[2026-01-01~2026-01-31]范围内。]",
            messages(result).toString());
        assertEquals(1, result.getSuccessPkIds().size());
    }

    @Test
    public void importRunsTheFilterChainAndAFailedRowLeavesIt() {
        seed("1", "1", 5);
        DynamicObject bill = bill("1", "A");
        DynamicObject good = entry(bill, "C1", decimalItem, "8.5", date("2026-01-10"));
        DynamicObject noDate = entry(bill, "C2", decimalItem, "3", null);
        DynamicObject late = entry(bill, "C3", amountItem, "3", date("2026-02-03"));
        DynamicObject both = entry(bill, "C4", decimalItem, "3", date("2026-02-03"));
        // An expiry date on the detail of a non-cycle item is not allowed.
        both.getDynamicObjectCollection("entryentity").get(0).set("expirydate", date("2026-01-05"));
        OperateOption option = OperateOption.create();
        option.setVariableValue("OPERATE_SRC", "import");
        // Three bad rows give three messages, one each, so a row that has failed is not checked
        // against later rules. Only good succeeds.
        OperationResult result = validate(option, good, noDate, late, both);
        assertEquals("[生效日期为必录，请按要求填写。, 生效日期需在薪资期间开始/结束日期[2026-01-01~2026-01-31]范围内。, "
            + "非循环业务项目，不能输入失效日期]", messages(result).toString());
        assertEquals(1, result.getSuccessPkIds().size());
    }

    @Test
    public void itemMustBeValidPermittedAndAmountItemsNeedACurrency() {
        seed("1", "1", 5);
        DynamicObject bill = bill("1", "A");
        DynamicObject otherOrg = row("bos_org", "name", "other");
        // The disabled item fails several rules at once. Its enable flag is 0, its createorg
        // differs from the bill's org and it is not in the group, so it yields three messages.
        DynamicObject disabled = row("hsbs_bizitem", "number", "OLD", "name", "old", "enable", "0", "status", "C",
            "datatype", decimalItem.get("datatype"), "createorg", otherOrg, "isminvalnull", true, "ismaxvalnull", true);
        DynamicObject noCurrency = entry(bill, "C2", amountItem, "10", date("2026-01-10"));
        // An amount item needs a currency, so clearing it gives the row-2 message.
        noCurrency.set("currency", null);
        OperationResult result = validate(null, entry(bill, "C1", disabled, "1", date("2026-01-10")), noCurrency);
        assertEquals("[“业务数据”第1行，业务项目“old”不是有效状态。, "
            + "“业务数据”第1行，业务项目“old”在提报申请单的算发薪管理组织下不可使用。, "
            + "“业务数据”第2行，业务项目“bonus”为金额类型，请填写币别。, 未发现业务项目”old“，请检查业务数据模板。]",
            messages(result).toString());
    }

    @Test
    public void dimensionIsRequiredAndMustBeAudited() {
        // Match rule 2 turns the dimension checks on. Row 1 has an audited dimension, row 2 a
        // draft one (status A) and row 3 none.
        seed("1", "2", 5);
        DynamicObject bill = bill("1", "A");
        DynamicObject dim = row("hsbs_bizdatadim", "name", "dim", "status", "C", "enable", "1");
        DynamicObject draftDim = row("hsbs_bizdatadim", "name", "draft", "status", "A", "enable", "1");
        DynamicObject withDim = entry(bill, "C1", decimalItem, "1", date("2026-01-10"));
        withDim.set("bizdatadim", dim);
        DynamicObject withDraft = entry(bill, "C2", decimalItem, "1", date("2026-01-10"));
        withDraft.set("bizdatadim", draftDim);
        OperationResult result = validate(null, withDim, withDraft, entry(bill, "C3", decimalItem, "1", date("2026-01-10")));
        assertEquals("[“业务数据”第2行，提报维度“draft”不是有效状态。, “业务数据”第3行，提报维度为必录，请按要求填写。]",
            messages(result).toString());
    }

    @Test
    public void valuesKeepTheItemScaleAndTheGroupLimits() {
        seed("1", "1", 5);
        DynamicObject bill = bill("1", "A");
        // The item scale is 2 and the group bounds are 0 and 1000, inclusive. So 1.234 fails on
        // scale, 1000.01 on the maximum and abc on the data type, while 1000.00 passes.
        OperationResult result = validate(null, entry(bill, "C1", decimalItem, "1.234", date("2026-01-10")),
            entry(bill, "C2", decimalItem, "1000.01", date("2026-01-10")),
            entry(bill, "C3", decimalItem, "1000.00", date("2026-01-10")),
            entry(bill, "C4", decimalItem, "abc", date("2026-01-10")));
        assertEquals("[“业务数据”第1行，“hours”项目值小数位数需控制在2内。, "
            + "“业务数据”第2行，“hours”项目值不符合最小（0.00）、最大（1000.00）输入值的要求。, "
            + "“业务数据”第4行，“hours”数据不符合业务项目数据类型要求。]", messages(result).toString());
    }

    @Test
    public void inputCountCountsThisBillSubmittedDataAndOtherOpenBills() {
        // The maximum input count is 2. The other open bill's X1, the submitted S1 of BD-9 and
        // this bill's C1 add up to 3. The message names every bill number and code that was
        // counted.
        seed("1", "1", 2);
        DynamicObject other = row("hpdi_bizdatabill", "billno", "BD-0", "billtype", "1", "billstatus", "A",
            "calperiod", period, "bizitemgroup", group);
        store(entry(other, "X1", decimalItem, "1", date("2026-01-03")));
        row("hpdi_bizdata", "bizdatacode", "S1", "applyno", "BD-9", "bizitem", decimalItem, "empposorgrel", emp,
            "calperiod", period, "bizdatastatus", "3");
        DynamicObject bill = bill("1", "A");
        OperationResult result = validate(null, entry(bill, "C1", decimalItem, "1", date("2026-01-10")));
        assertEquals(1, messages(result).size());
        String msg = messages(result).get(0);
        assertTrue(msg, msg.startsWith("当前人员“Zhang”在业务项目“hours”的输入次数“3”超过业务项目的最大输入次数“2”。"));
        assertTrue(msg, msg.contains("BD-0") && msg.contains("BD-9") && msg.contains("BD-1") && msg.contains("S1"));
    }

    @Test
    public void cycleItemMayNotStartBeforeSubmittedData() {
        seed("1", "1", 5);
        // A cycle item's new data must start strictly after the latest submitted data. The same
        // date 2026-01-15 is refused and 2026-01-16 passes.
        decimalItem.set("cycle", Boolean.TRUE);
        save(decimalItem);
        row("hpdi_bizdata", "bizdatacode", "S1", "bizitem", decimalItem, "empposorgrel", emp, "bizdatastatus", "3",
            "effectivedate", date("2026-01-15"));
        DynamicObject bill = bill("1", "A");
        OperationResult result = validate(null, entry(bill, "C1", decimalItem, "1", date("2026-01-15")));
        assertEquals("[循环项数据不能在最新的已存在业务数据前或中间插入，业务数据识别号：S1，生效日期2026-01-15。]",
            messages(result).toString());
        assertTrue(validate(null, entry(bill, "C2", decimalItem, "1", date("2026-01-16"))).isSuccess());
    }

    @Test
    public void updateBillsNeedTheNewExpiryDate() {
        seed("1", "1", 5);
        DynamicObject bill = bill("2", "A");
        // A type-2 bill entry without updateexpirydate fails with the required-field message
        // first.
        OperationResult result = validate(null, entry(bill, "C1", decimalItem, "1", date("2026-01-10")));
        assertEquals("“业务数据”第1行，更新失效日期为必录，请按要求填写。", messages(result).get(0));
    }

    @Test
    public void importOfNewExpiryDatesChecksTheDataItChanges() {
        seedPushedCycleData();
        DynamicObject bill = bill("2", "A");
        // S1 matches the seeded data's person and item, while S9 has no data to change. Under
        // import only S9 fails.
        DynamicObject known = entry(bill, "S1", decimalItem, "4", date("2026-01-02"));
        known.set("updateexpirydate", date("2026-01-20"));
        DynamicObject unknown = entry(bill, "S9", decimalItem, "4", date("2026-01-02"));
        unknown.set("updateexpirydate", date("2026-01-20"));
        OperateOption option = OperateOption.create();
        option.setVariableValue("OPERATE_SRC", "import");
        OperationResult result = validate(option, known, unknown);
        assertEquals("[原业务数据识别号S9与人员、业务项目不匹配]", messages(result).toString());
        assertEquals(1, result.getSuccessPkIds().size());
    }

    @Test
    public void oneBatchMayChangeTheExpiryDateOfADataOnlyOnce() {
        seedPushedCycleData();
        DynamicObject bill = bill("2", "A");
        DynamicObject first = entry(bill, "U1", decimalItem, "4", date("2026-01-02"));
        DynamicObject second = entry(bill, "U2", decimalItem, "4", date("2026-01-02"));
        // Both entries point at the same original data S1. The second is refused and one success
        // remains.
        for (DynamicObject entry : new DynamicObject[] {first, second}) {
            entry.set("originalbizdatacode", "S1");
            entry.set("updateexpirydate", date("2026-01-20"));
        }
        OperationResult result = validate(null, first, second);
        assertEquals("[同批次下人员已存在更新该业务项目失效日期的业务数据。]", messages(result).toString());
        assertEquals(1, result.getSuccessPkIds().size());
    }

    /** Seeds the bill's setup with a cycle item and its pushed data S1, dated 2026-01-02. */
    private void seedPushedCycleData() {
        seed("1", "1", 5);
        decimalItem.set("cycle", Boolean.TRUE);
        save(decimalItem);
        row("hpdi_bizdata", "bizdatacode", "S1", "applyno", "BD-0", "bizitem", decimalItem, "empposorgrel", emp,
            "bizdatastatus", "3", "effectivedate", date("2026-01-02"), "value", "4", "billtype", "1", "bizitemgroup", group,
            "calperiod", period);
    }
}
