/*
 * Tests the summary verify bill's list and its two view forms by opening them through ListView and
 * FormView and driving their operations. A single hsbs_salaryparam row, written by collaControlOn,
 * switches modes. Without it, the list shows bills of class hpdi_taskrule with taskrule/taskcenter
 * columns. With it, the list shows hpdi_taskarrange bills with taskrulen/taskcentern columns. The
 * view tests cover whether org or morg is shown, and how save gathers sub-card values. Those
 * values reach the sub bills through page cache entries the test puts in place before saving.
 */
package kd.swc.hpdi.verify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.filter.FilterColumn;
import kd.bos.list.IListColumn;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.DataStore;
import kd.swc.hpdi.HostTestCase;
import kd.swc.hsbp.common.cache.SWCPageCache;

/**
 * The list of hpdi_summaryvbill and its view forms hpdi_sumvbillview / hpdi_sumvbillview_ssc,
 * opened with the plug-ins of the forms metadata.
 */
public class SummaryVerifyBillFormTest extends HostTestCase {

    /**
     * Stores the parameter row that turns collaboration control on. The row stays for the rest of
     * the test, so the tests open the list or view again after calling this.
     */
    private static void collaControlOn() {
        row("hsbs_salaryparam", "paramset", 1886397164888897536L, "paramkey", "collamanagerole",
            "paramvalue", "swcmanage");
    }

    /**
     * Collects the ids of the rows the list shows, in shown order, so they can be compared with an
     * ordered expected list.
     */
    private static List<Object> shownIds(ListView list) {
        List<Object> ids = new ArrayList<>();
        list.getShownRows().forEach(shown -> ids.add(shown.get("id")));
        return ids;
    }

    /**
     * Returns the list's column field keys in display order. Both the set and the order are
     * asserted.
     */
    private static List<String> columns(ListView list) {
        List<String> keys = new ArrayList<>();
        for (IListColumn column : list.getListColumns()) {
            keys.add(column.getListFieldKey());
        }
        return keys;
    }

    /**
     * Returns the filter field names in order; these mirror the columns except name.
     */
    private static List<String> filters(ListView list) {
        List<String> keys = new ArrayList<>();
        for (FilterColumn column : list.getFilterColumns()) {
            keys.add(column.getFieldName());
        }
        return keys;
    }

    // 36
    @Test
    public void listShowsTheBillsAndTaskColumnsOfTheCurrentArrangementClass() {
        // Two bills differ only in class. With control off, only the hpdi_taskrule bill is
        // expected.
        DynamicObject old = row("hpdi_summaryvbill", "billno", "B1", "taskarrangeclass", "hpdi_taskrule");
        DynamicObject arranged = row("hpdi_summaryvbill", "billno", "B2", "taskarrangeclass", "hpdi_taskarrange");

        ListView list = ListView.open("hpdi_summaryvbill");

        assertEquals(Collections.singletonList(old.getPkValue()), shownIds(list));
        assertEquals(Arrays.asList("billno", "name", "taskrule.name", "taskcenter.name", "auditstatus"), columns(list));
        assertEquals(Arrays.asList("billno", "taskrule.name", "taskcenter.name", "auditstatus"), filters(list));

        collaControlOn();
        // The list is opened again after the switch is set. The assertions then expect the
        // arranged bill and the taskrulen/taskcentern columns and filters.
        list = ListView.open("hpdi_summaryvbill");
        assertEquals(Collections.singletonList(arranged.getPkValue()), shownIds(list));
        assertEquals(Arrays.asList("billno", "name", "taskrulen.name", "taskcentern.name", "auditstatus"),
            columns(list));
        assertEquals(Arrays.asList("billno", "taskrulen.name", "taskcentern.name", "auditstatus"), filters(list));
    }

    @Test
    public void listReloadsAfterCreatingTasks() {
        // The selected bill has status C. The second bill is inserted after the list opened, so it
        // only appears if the operation reloads the list.
        DynamicObject bill = row("hpdi_summaryvbill", "taskarrangeclass", "hpdi_taskrule", "billstatus", "C");
        ListView list = ListView.open("hpdi_summaryvbill");
        DynamicObject added = row("hpdi_summaryvbill", "taskarrangeclass", "hpdi_taskrule");
        list.selectRows(bill.getPkValue());

        assertTrue(list.invokeOperation("donothing_createtask").isSuccess());

        // The shown rows are expected in insertion order: the selected bill, then the one added
        // later.
        assertEquals(Arrays.asList(bill.getPkValue(), added.getPkValue()), shownIds(list));
    }

    // 37
    @Test
    public void viewShowsOrgOrMultiOrgAndTheSscViewHidesThePaySettingCard() {
        // One bill of each class plus one with no class, for the org/morg cases.
        DynamicObject rule = row("hpdi_summaryvbill", "taskarrangeclass", "hpdi_taskrule");
        DynamicObject arranged = row("hpdi_summaryvbill", "taskarrangeclass", "hpdi_taskarrange");
        DynamicObject unclassed = row("hpdi_summaryvbill", "billno", "B3");

        FormView view = FormView.open("hpdi_sumvbillview", rule.getPkValue());
        assertTrue(view.isVisible("org"));
        assertFalse(view.isVisible("morg"));
        // The ssc view of an arranged bill shows morg instead of org and also hides the
        // pay-setting container and its label.
        view = FormView.open("hpdi_sumvbillview_ssc", arranged.getPkValue());
        assertFalse(view.isVisible("org"));
        assertTrue(view.isVisible("morg"));
        assertFalse(view.isVisible("container-hsas_paysetting"));
        assertFalse(view.isVisible("flex_label_hsas_paysetting"));
        // a bill without a class follows the collaboration switch
        assertTrue(FormView.open("hpdi_sumvbillview", unclassed.getPkValue()).isVisible("org"));
        collaControlOn();
        // After the switch, the same unclassed bill shows morg instead of org.
        assertTrue(FormView.open("hpdi_sumvbillview", unclassed.getPkValue()).isVisible("morg"));
    }

    @Test
    public void saveCollectsTheSubCardValuesIntoTheSubBills() {
        DynamicObject org = row("bos_org", "name", "BU");
        // The changetime is set here; without it the salary listener fails, as the event bus test
        // shows.
        DynamicObject bill = row("hpdi_summaryvbill", "taskarrangeclass", "hpdi_taskrule", "org", org,
            "billstatus", "A", "changetime", new Date());
        // A new salary file form with payrollgroup 42. Its page id is what the card entry points
        // at, so its values are the ones collected.
        FormView card = FormView.openNew("hsas_salaryfile");
        card.getModel().setValue("payrollgroup", 42L);
        FormView view = FormView.open("hpdi_sumvbillview", bill.getPkValue());
        // A card entry names the business object, card type, trigger id and the card's page id. It
        // is stored under "hsas" in CACHE_SUB_CARD_PAGE_ID, where the save looks for sub cards.
        Map<String, String> cardPage = new HashMap<>();
        cardPage.put("bizObjectId", "hsas_salaryfile");
        cardPage.put("cardType", "1");
        cardPage.put("triggerCollaId", "11");
        cardPage.put("pageId", card.getFormShowParameter().getPageId());
        Map<String, List<Map<String, String>>> cards = new HashMap<>();
        cards.put("hsas", Collections.singletonList(cardPage));
        new SWCPageCache(view).put("CACHE_SUB_CARD_PAGE_ID", cards);
        // A rule engine result is cached before the save so the test can check that saving clears
        // it.
        view.getPageCache().put("CACHE_RULE_ENGINE_RESULT", "{}");

        assertTrue(view.invokeOperation("save").isSuccess());

        // Reads the saved salary sub bill's values. payrollgroup comes from the card, and org
        // comes from the summary bill.
        Map<String, String> values = SummaryVerifyBillOpTest.subBillValues("hpdi_salaryverbill", bill.getPkValue());
        assertEquals("42", values.get("payrollgroup"));
        assertEquals(String.valueOf(org.getPkValue()), values.get("org"));
        assertNull(view.getPageCache().get("CACHE_RULE_ENGINE_RESULT"));
        // Saving also triggers a refresh of the view.
        assertTrue(view.getInvokedOperations().contains("refresh"));
    }

    @Test
    public void aViewOpenedForBillsNotToSaveSavesNoSubBills() {
        DynamicObject bill = row("hpdi_summaryvbill", "taskarrangeclass", "hpdi_taskrule", "billstatus", "A");
        BaseShowParameter parameter = new BaseShowParameter();
        parameter.setFormId("hpdi_sumvbillview");
        parameter.setPkId(bill.getPkValue());
        parameter.setStatus(OperationStatus.EDIT);
        // notSaveBillFromIds lists this bill's id. The save still succeeds but creates rows in
        // neither sub-bill form checked below.
        parameter.setCustomParam("notSaveBillFromIds", String.valueOf(bill.getPkValue()));
        FormView view = FormView.open(parameter);

        assertTrue(view.invokeOperation("save").isSuccess());

        assertEquals(0, DataStore.count("hpdi_salaryverbill", null, null));
        assertEquals(0, DataStore.count("hpdi_taxverbill", null, null));
    }
}
