package kd.swc.hpdi.mservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.swc.hpdi.HostTestCase;
import kd.swc.hsbp.business.cloudcolla.verify.handler.factory.VerifyBillHandlerFactory;
import kd.swc.hsbp.common.enums.VerifyBillHandlerType;

/** Jobs 71 and 72: the verify-bill service that runs a handler on this app's bills, and the button view service. */
public class VerifyAndShareServiceTest extends HostTestCase {

    @SuppressWarnings("unchecked")
    @Test
    public void acceptRunsTheHandlerOnTheFormsBills() {
        DynamicObject summary = row("hpdi_summaryvbill", "billstatus", "B");
        DynamicObject other = row("hpdi_summaryvbill", "billstatus", "B");
        Map<String, Object> data = new HashMap<>();
        data.put("formId", "hpdi_summaryvbill");
        data.put("verifyApp", "hpdi");
        data.put("summaryBills", new DynamicObject[] {summary});

        Map<String, Object> result = (Map<String, Object>) DispatchServiceHelper.invokeBizService("swc", "hpdi",
                "IVerifyBillService", "accept", VerifyBillHandlerFactory.create(VerifyBillHandlerType.AUDIT), data);

        assertEquals(Boolean.TRUE, result.get("success"));
        assertEquals("C", stored("hpdi_summaryvbill", summary.getPkValue()).getString("billstatus"));
        assertEquals("B", stored("hpdi_summaryvbill", other.getPkValue()).getString("billstatus"));
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> buttonView(Object activityId, String activityNumber) {
        Map<String, Object> param = new HashMap<>();
        param.put("activityId", activityId);
        param.put("activityNumber", activityNumber);
        return (Map<String, Object>) DispatchServiceHelper.invokeBizService("swc", "hpdi", "IShareService",
                "getButtonViewByActivityId", param);
    }

    @Test
    public void getButtonViewByActivityIdShowsTheSscViewOfSummaryBills() {
        Map<String, Object> view = buttonView(1001L, "hpdi_summaryvbill");

        assertEquals(Boolean.TRUE, view.get("success"));
        Map<String, Object> expected = new HashMap<>();
        expected.put("showform", "hpdi_sumvbillview_ssc");
        expected.put("buttons", Collections.emptyList());
        expected.put("customParams", Collections.emptyMap());
        assertEquals(expected, view.get("data"));
        // other activities get no view; an activity id that is no number fails
        assertTrue(((Map<?, ?>) buttonView("1002", "hpdi_bizdatabill").get("data")).isEmpty());
        assertEquals(Boolean.FALSE, buttonView("act", "hpdi_summaryvbill").get("success"));
    }
}
