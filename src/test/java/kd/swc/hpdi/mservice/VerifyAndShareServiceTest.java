/*
 * Calls the verify-bill service and the share service by name. accept runs an audit handler on the
 * bills passed for a form of this app, and getButtonViewByActivityId answers which form to show
 * for an activity.
 */
package kd.swc.hpdi.mservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.Map;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.swc.hpdi.HostTestCase;
import kd.swc.hsbp.business.cloudcolla.verify.handler.factory.VerifyBillHandlerFactory;
import kd.swc.hsbp.common.enums.VerifyBillHandlerType;

/** The verify-bill service that runs a handler on this app's bills, and the button view service. */
public class VerifyAndShareServiceTest extends HostTestCase {

    @Test
    public void acceptRunsTheHandlerOnTheFormsBills() {
        DynamicObject summary = row("hpdi_summaryvbill", "billstatus", "B");
        DynamicObject other = row("hpdi_summaryvbill", "billstatus", "B");

        // The handler is built for audit and passed before the parameter map; only the bill in
        // summaryBills is handed over.
        Map<String, Object> result = service("IVerifyBillService", "accept",
                VerifyBillHandlerFactory.create(VerifyBillHandlerType.AUDIT),
                map("formId", "hpdi_summaryvbill", "verifyApp", "hpdi", "summaryBills", new DynamicObject[] {summary}));

        assertEquals(Boolean.TRUE, result.get("success"));
        // Auditing moves the passed bill from B to C, while the bill left out stays B.
        assertEquals("C", stored("hpdi_summaryvbill", summary.getPkValue()).getString("billstatus"));
        assertEquals("B", stored("hpdi_summaryvbill", other.getPkValue()).getString("billstatus"));
    }

    private static Map<String, Object> buttonView(Object activityId, String activityNumber) {
        return service("IShareService", "getButtonViewByActivityId",
                map("activityId", activityId, "activityNumber", activityNumber));
    }

    @Test
    public void getButtonViewByActivityIdShowsTheSscViewOfSummaryBills() {
        // A Long activity id together with the summary verify bill's form number.
        Map<String, Object> view = buttonView(1001L, "hpdi_summaryvbill");

        assertEquals(Boolean.TRUE, view.get("success"));
        // That activity shows the shared-service view with no buttons and no custom parameters.
        assertEquals(map("showform", "hpdi_sumvbillview_ssc", "buttons", Collections.emptyList(), "customParams",
                Collections.emptyMap()), view.get("data"));
        // other activities get no view; an activity id that is no number fails
        assertTrue(((Map<?, ?>) buttonView("1002", "hpdi_bizdatabill").get("data")).isEmpty());
        assertEquals(Boolean.FALSE, buttonView("act", "hpdi_summaryvbill").get("success"));
    }
}
