package kd.swc.hpdi.bizdata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/** save_validate on bill entries (job 2) and the rules it rests on. */
public class BizDataBillEntryValidateTest extends BizDataBillFixture {

    private static OperationResult validate(OperateOption option, DynamicObject... entries) {
        return OperationServiceHelper.executeOperate("save_validate", "hpdi_bizdatabillent", entries, option);
    }

    @Test
    public void validEntriesPassAndBadOnesGetTheirRowMessage() {
        seed("1", "1", 5);
        DynamicObject bill = bill("1", "A");
        DynamicObject good = entry(bill, "C1", decimalItem, "8.5", date("2026-01-10"));
        DynamicObject late = entry(bill, "C2", decimalItem, "3", date("2026-02-03"));
        OperationResult result = validate(OperateOption.create(), good, late);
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
        both.getDynamicObjectCollection("entryentity").get(0).set("expirydate", date("2026-01-05"));
        OperateOption option = OperateOption.create();
        option.setVariableValue("OPERATE_SRC", "import");
        OperationResult result = validate(option, good, noDate, late, both);
        assertEquals("[生效日期为必录，请按要求填写。, 生效日期需在薪资期间开始/结束日期[2026-01-01~2026-01-31]范围内。, "
            + "失效日期不能早于生效日期。]", messages(result).toString());
        assertEquals(1, result.getSuccessPkIds().size());
    }
}
