/*
 * Exercises save on hpdi_bizdata as the API calls it. Rows arrive with preset ids and are checked
 * for codes, dates, values, item membership and overlap of cyclic items. seed builds an employee,
 * a period spanning 10 days on either side of now, and an item group. item adds entries to the
 * group, data builds unsaved rows, and save runs the operation and maps each failure message to
 * its row code. With return_error_code set, most expected messages are numeric codes; without it
 * they are text descriptions.
 */
package kd.swc.hpdi.bizdata;

import static org.junit.Assert.assertEquals;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.service.operation.OperationServiceImpl;
import kd.swc.hpdi.HostTestCase;

/** Save business data through the API path (save on hpdi_bizdata with its three validators). */
public class BizDataSaveOpTest extends HostTestCase {

    /**
     * Shared reference time: the period, effective dates and the overlap tests are all offsets
     * from it.
     */
    private final Date now = new Date();

    private DynamicObject group;

    private DynamicObject period;

    private DynamicObject emp;

    /**
     * Ids from data start at 900 and rise per call; in the first test N1, D1, N2 and N3 get 900 to
     * 903, which is why id 902 is N2.
     */
    private long nextId = 900L;

    @Before
    public void seed() {
        emp = row("hrpi_empposorgrel", "employee", 11L);
        period = row("hsbs_calperiod", "number", "P1", "startdate", new Date(now.getTime() - 10 * DAY),
                "enddate", new Date(now.getTime() + 10 * DAY));
        // The group is built with record and is saved again each time item adds an entry to it.
        group = record("hsbs_bizitemgroup");
    }

    /** An item of the given data type in the group (submit range 0..80), enabled, audited, no own range unless told otherwise. */
    private DynamicObject item(String dataType, Object... fieldValues) {
        DynamicObject item = row("hsbs_bizitem", "enable", "1", "status", "C", "isminvalnull", true,
                "ismaxvalnull", true, "datatype", row("hsbs_datatype", "number", dataType));
        // fieldValues are name/value pairs that override the defaults; an odd count throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < fieldValues.length; i += 2) {
            item.set((String) fieldValues[i], fieldValues[i + 1]);
        }
        // The item is saved before the entry references it, then the group is saved with the new
        // entry.
        addRow(group, "entryentity", "bizitem", save(item), "submitminvalue", BigDecimal.ZERO, "submitmaxvalue",
                new BigDecimal("80"));
        save(group);
        return item;
    }

    /** A new business data row as the API hands it in: an id, not yet stored. */
    private DynamicObject data(String code, DynamicObject item, String value, Object... fieldValues) {
        // Every row defaults to billtype "1", the seeded employee, group and period, and effective
        // date now; fieldValues can override any of these.
        DynamicObject data = record("hpdi_bizdata", "id", nextId++, "bizdatacode", code, "billtype", "1",
                "empposorgrel", emp, "bizitemgroup", group, "bizitem", item, "calperiod", period, "effectivedate", now,
                "value", value);
        for (int i = 0; i < fieldValues.length; i += 2) {
            data.set((String) fieldValues[i], fieldValues[i + 1]);
        }
        return data;
    }

    /** Runs save as BizDataSaveHelper.executeOp does; returns the error text of each failed row by code. */
    private static Map<String, String> save(boolean returnErrorCode, DynamicObject... rows) {
        OperateOption option = OperateOption.create();
        option.setVariableValue("OPERATE_SRC", "BizDataSaveHelper.executeOp");
        if (returnErrorCode) {
            option.setVariableValue("return_error_code", "true");
        }
        // Error and validation infos are matched back to rows by primary key and keyed by
        // bizdatacode, so messages for rows with the same code are joined with ';'.
        OperationResult result = new OperationServiceImpl().localInvokeOperation("save", rows, option);
        Map<String, String> errors = new TreeMap<>();
        for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
            for (DynamicObject row : rows) {
                if (row.getPkValue().equals(info.getPkValue())) {
                    errors.merge(row.getString("bizdatacode"), info.getMessage(), (a, b) -> a + ";" + b);
                }
            }
        }
        return errors;
    }

    /**
     * Builds the expected map from alternating code and message arguments.
     */
    private static Map<String, String> codes(String... codeMessages) {
        Map<String, String> codes = new TreeMap<>();
        for (int i = 0; i < codeMessages.length; i += 2) {
            codes.put(codeMessages[i], codeMessages[i + 1]);
        }
        return codes;
    }

    @Test
    public void saveStoresValidRowsAndReturnsErrorCodesPerRow() {
        // A decimal item with its own range 0..100 and scale 2. N3's 90 lies inside the item range
        // but above the group's 80, and it is the only row that gets 1092.
        DynamicObject decimal = item("1010_S", "isminvalnull", false, "minvalue", BigDecimal.ZERO,
                "ismaxvalnull", false, "maxvalue", new BigDecimal("100"), "scalelimit", "2");
        // A stored D1 makes the incoming D1 a duplicate code, and N2 takes effect 20 days ahead,
        // after period P1 ends.
        row("hpdi_bizdata", "bizdatacode", "D1");
        DynamicObject ok = data("N1", decimal, "5.5");

        Map<String, String> errors = save(true, ok, data("D1", decimal, "5"),
                data("N2", decimal, "5", "effectivedate", new Date(now.getTime() + 20 * DAY)),
                data("N3", decimal, "90"));

        assertEquals(codes("D1", "1010", "N2", "4202", "N3", "1092"), errors);
        // The valid 5.5 is stored at the item's two decimals as "5.50", while N2 with id 902 is
        // not stored at all.
        assertEquals("5.50", stored("hpdi_bizdata", ok.getPkValue()).getString("value"));
        assertEquals(null, stored("hpdi_bizdata", 902L));
    }

    @Test
    public void valueChecksFollowTheItemTypeAndGroup() {
        DynamicObject decimal = item("1010_S", "scalelimit", "2");
        DynamicObject amount = item("1020_S");
        DynamicObject allowed = row("bd_currency", "number", "CNY");
        addRow(amount, "currency", "fbasedataid_id", allowed.getLong("id"));
        save(amount);
        DynamicObject date = item("1050_S", "earliestdate", now);
        DynamicObject disabled = item("1010_S", "enable", "0");
        DynamicObject outside = row("hsbs_bizitem", "enable", "1", "status", "C");

        // Each row breaks one rule. V1's item is not in the group and V2's item is disabled. V3
        // gives a currency to a decimal item, and V4 uses a currency outside amount's list. V5 has
        // too many decimals, V6 is not numeric, V7 is before earliestdate, and V8 is empty.
        Map<String, String> errors = save(true, data("V1", outside, "1"), data("V2", disabled, "1"),
                data("V3", decimal, "1", "currency", allowed), data("V4", amount, "1", "currency", row("bd_currency")),
                data("V5", decimal, "1.234"), data("V6", decimal, "abc"), data("V7", date, "2000-01-01"),
                data("V8", decimal, ""));

        // V8's empty value yields a text message even though return_error_code is set.
        assertEquals(codes("V1", "4203", "V2", "4204", "V3", "1088", "V4", "1095", "V5", "1096", "V6", "1091",
                "V7", "1093", "V8", "value is not null"), errors);
    }

    @Test
    public void codeAndDateChecksGiveDescriptionsWithoutTheCodeOption() {
        DynamicObject decimal = item("1010_S");
        // An existing bill entry with code B1 makes an incoming B1 a duplicate, even though no
        // hpdi_bizdata row has that code.
        row("hpdi_bizdatabillent", "bizdatacode", "B1");

        // The batch holds an empty code, two T1 rows, B1, and T2, whose expiry is a day before its
        // effective date of now.
        Map<String, String> errors = save(false, data("", decimal, "1"), data("T1", decimal, "1"),
                data("T1", decimal, "2"), data("B1", decimal, "1"),
                data("T2", decimal, "1", "expirydate", new Date(now.getTime() - DAY)));

        assertEquals(codes("", "业务数据编码为空", "T1", "业务数据编码重复", "B1", "业务数据编码重复",
                "T2", "生效日期晚于失效日期"), errors);
    }

    @Test
    public void cyclicItemsMayNotOverlapTheLatestSubmittedData() {
        DynamicObject cyclic = item("1010_S", "cycle", true);
        // S1 is stored data for the cyclic item, in status "3", effective from now until 5 days
        // ahead.
        row("hpdi_bizdata", "bizdatacode", "S1", "billtype", "1", "bizdatastatus", "3", "empposorgrel", emp,
                "bizitem", cyclic, "effectivedate", now, "expirydate", new Date(now.getTime() + 5 * DAY));

        // C1 starts now and C2 spans days 1 to 2, both inside S1's range, so both get 4205; C3
        // also starts a day ahead but has no expiry and is accepted.
        Map<String, String> errors = save(true, data("C1", cyclic, "1"),
                data("C2", cyclic, "1", "effectivedate", new Date(now.getTime() + DAY),
                        "expirydate", new Date(now.getTime() + 2 * DAY)),
                data("C3", cyclic, "1", "effectivedate", new Date(now.getTime() + DAY)));

        assertEquals(codes("C1", "4205", "C2", "4205"), errors);
    }
}
