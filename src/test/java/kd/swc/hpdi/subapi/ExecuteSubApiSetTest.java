package kd.swc.hpdi.subapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.orm.DataStore;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.swc.hpdi.HostTestCase;

/**
 * Job 65: a sub-API setting run by name (IHPDIService.executeSubApiSet): the subscription's APIs are
 * called through the other apps' services and their rows converted as the setting maps them.
 */
public class ExecuteSubApiSetTest extends HostTestCase {

    private DynamicObject sub;
    private DynamicObject job;

    @SuppressWarnings("unchecked")
    private static Map<String, Object> run(String msgSubNo, Map<String, Object> entityData) {
        Map<String, Object> param = new HashMap<>(4);
        param.put("msgSubNo", msgSubNo);
        param.put("entityData", entityData);
        return (Map<String, Object>) DispatchServiceHelper.invokeBizService("swc", "hpdi", "IHPDIService",
            "executeSubApiSet", param);
    }

    private static Map<String, Object> person(long personId) {
        Map<String, Object> data = new HashMap<>(8);
        data.put("personId", personId);
        data.put("employeeId", 12L);
        data.put("comempId", 14L);
        data.put("depempId", 501L);
        return data;
    }

    /** The person 11 with one job relation, and subscription SUB1. */
    private void seedPerson() {
        sub = row("hrcs_msgsubscriber", "number", "SUB1", "name", "hire");
        row("hrpi_person", "id", 11L, "name", "Zhang", "number", "E001");
        job = row("hrbd_job", "number", "J1");
        row("hrpi_empjobrel", "person", 11L, "boid", 70L, "job", job, "iscurrentversion", "1");
    }

    /** An API the HR common service lists for SUB1 (hrcs_msgsubapi), with its register row of the same id. */
    private static DynamicObject listedApi(String number, String apiType, String service, String method,
            String app, String... more) {
        DynamicObject deploy = row("hrcs_apiregister", "number", number, "name", number);
        Object[] values = {"id", deploy.getLong("id"), "msgsubno", "SUB1", "number", number, "apitype", apiType,
            "service", service, "method", method, "bizcloud", "hrmp", "bizapp", app};
        Object[] all = new Object[values.length + more.length];
        System.arraycopy(values, 0, all, 0, values.length);
        System.arraycopy(more, 0, all, values.length, more.length);
        row("hrcs_msgsubapi", all);
        return deploy;
    }

    /** The enabled, audited setting of SUB1; each row: api, input key, its source, then output key/mapped key pairs. */
    private void setting(DynamicObject target, Object[]... apis) {
        DynamicObject set = new DynamicObject(EntityMetadataCache.getDataEntityType("hpdi_subapiset"));
        set.set("msgsubscriber", sub);
        set.set("enable", "1");
        set.set("status", "C");
        DynamicObjectCollection entries = set.getDynamicObjectCollection("entryentity");
        for (Object[] api : apis) {
            DynamicObject entry = new DynamicObject(entries.getDynamicObjectType());
            entry.set("apideploy", api[0]);
            entry.set("isconvertobject", target != null && api == apis[0]);
            entry.set("targetobject", api == apis[0] ? target : null);
            DynamicObjectCollection inputs = entry.getDynamicObjectCollection("inputsubentryentity");
            DynamicObject input = new DynamicObject(inputs.getDynamicObjectType());
            input.set("fieldkey", api[1]);
            input.set("fieldsource", api[2]);
            inputs.add(input);
            DynamicObjectCollection outputs = entry.getDynamicObjectCollection("outputsubentryentity");
            for (int i = 3; i < api.length; i += 2) {
                DynamicObject output = new DynamicObject(outputs.getDynamicObjectType());
                output.set("apifieldkey", api[i]);
                output.set("mapfieldkey", api[i + 1]);
                outputs.add(output);
            }
            entries.add(entry);
        }
        DataStore.save("hpdi_subapiset", new DynamicObject[] {set});
    }

    @Test
    @SuppressWarnings("unchecked")
    public void callsTheSubscribedApisAndConvertsTheirRows() {
        seedPerson();
        String args = "[{\"key\":\"entity\",\"default\":\"%s\"},{\"key\":\"id\"},{\"key\":\"person\"},{\"key\":\"owner\"}]";
        DynamicObject jobApi = listedApi("API1", "0", "IHRPIPersonSyncService", "listInfo", "hrpi",
            "inputparam", String.format(args, "hrpi_empjobrel"));
        // API2 is not listed by the HR common service: its description comes from the API register
        DynamicObject cloud = row("bos_devportal_bizcloud", "number", "HRMP");
        DynamicObject app = row("bos_devportal_bizapp", "number", "HRPI");
        DynamicObject personApi = row("hrcs_apiregister", "number", "API2", "name", "Person", "bizcloud", cloud,
            "bizapp", app);
        personApi.set("xmldesc", "<Api><Id>" + personApi.getLong("id") + "</Id><Number>API2</Number><Name>Person</Name>"
            + "<ApiType>0</ApiType><Service>IHRPIPersonSyncService</Service><Method>listInfo</Method>"
            + "<InputParam><![CDATA[" + String.format(args, "hrpi_person") + "]]></InputParam></Api>");
        DataStore.save("hrcs_apiregister", new DynamicObject[] {personApi});
        DynamicObject target = row("bos_entityobject", "number", "hrpi_empjobrel");
        setting(target, new Object[] {jobApi, "person", "personId", "job", "job", "boid", "boid"},
            new Object[] {personApi, "id", "personId", "name", "personname"});

        Map<String, Object> result = run("SUB1", person(11L));

        assertEquals(Boolean.TRUE, result.get("success"));
        Map<String, Object> data = (Map<String, Object>) result.get("data");
        Map<String, List<Map<String, Object>>> apiResult = (Map<String, List<Map<String, Object>>>) data.get("apiResult");
        assertEquals(2, apiResult.size());
        assertEquals("Zhang", apiResult.get("API2").get(0).get("name"));
        Map<String, Object> converted = (Map<String, Object>) data.get("convertedApiResult");
        List<DynamicObject> jobs = (List<DynamicObject>) converted.get("API1");
        assertEquals("hrpi_empjobrel", jobs.get(0).getDataEntityType().getName());
        assertEquals(job.getLong("id"), jobs.get(0).getLong("job"));
        assertEquals(70L, jobs.get(0).getLong("boid"));
        List<Map<String, Object>> persons = (List<Map<String, Object>>) converted.get("API2");
        assertEquals("Zhang", persons.get(0).get("personname"));
        assertFalse(persons.get(0).containsKey("name"));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void aCommonPersonApiQueriesItsEntityByTheMappedSources() {
        seedPerson();
        row("hrpi_person", "id", 13L, "name", "Li", "number", "E002");
        DynamicObject api = listedApi("API3", "1", "IHRCSApiDataService", "query", "hrcs",
            "params", "{\"id\":\"\"}");
        api.set("entity", "hrpi_person");
        DataStore.save("hrcs_apiregister", new DynamicObject[] {api});
        setting(null, new Object[] {api, "id", "personId"});

        Map<String, Object> data = (Map<String, Object>) run("SUB1", person(13L)).get("data");

        List<Map<String, Object>> rows = ((Map<String, List<Map<String, Object>>>) data.get("apiResult")).get("API3");
        assertEquals(1, rows.size());
        assertEquals("Li", rows.get(0).get("name"));
    }

    @Test
    public void incompleteInputIsAnsweredWithAMessage() {
        Map<String, Object> noEmployee = person(11L);
        noEmployee.put("depempId", 0L);
        for (Map<String, Object> result : new Map[] {run("SUB1", null), run("SUB1", noEmployee)}) {
            assertEquals(Boolean.FALSE, result.get("success"));
            assertTrue(String.valueOf(result.get("msg")).contains("must contain 'msgSubNo' and 'entityData'"));
        }
    }

    @Test
    public void aSubscriptionNeedsExactlyOneEnabledSetting() {
        seedPerson();
        try {
            run("SUB1", person(11L));
            fail();
        } catch (KDBizException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("没有匹配到可用的协作API参数配置"));
        }
        setting(null, new Object[] {row("hrcs_apiregister", "number", "A"), "id", "personId"});
        setting(null, new Object[] {row("hrcs_apiregister", "number", "B"), "id", "personId"});
        try {
            run("SUB1", person(11L));
            fail();
        } catch (KDBizException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("已订阅业务事件“hire”存在多个可用的协作API参数配置"));
        }
    }
}
