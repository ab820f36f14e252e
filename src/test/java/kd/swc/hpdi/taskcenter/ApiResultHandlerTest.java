package kd.swc.hpdi.taskcenter;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Running a task rests on the API result handlers: when a task of an event record with a change record runs, the rows that
 * the subscription's APIs return for several boids are narrowed to the group of the change before the app gets them.
 */
public class ApiResultHandlerTest extends TaskCenterTestCase {

    private static final String JOB = "hrpi_empjobrel";
    private static final String LABOR = "hrpi_laborrelrecord";
    private static final String EDU = "hrpi_pereduexp";

    /** A row of the entity for the person: boid, current version, start and end dates, highest degree. */
    private static void api(String entity, long person, long boid, boolean current, String start, String end,
            boolean highest) {
        row(entity, "person", person, "boid", boid, "iscurrentversion", current, "startdate", date(start),
                "enddate", date(end), "ishighestdegree", highest);
    }

    /** A detail of the change record (stand-in hpfs) on the entity. */
    private static void change(long record, String entity, String mode, long idAfter) {
        row("hpfs_chgrecorddetail", "record", record, "entity", entity, "chgmode", mode, "idafter", idAfter);
    }

    /**
     * Runs executetask on the tasks of both records (JSON) of an event, SUB1 calling one common-person
     * API per entity, whose rows of the record's person become objects of that entity; gives, per task, the boids of
     * each API's rows that the payroll app received.
     */
    @SuppressWarnings("unchecked")
    private static List<Map<String, List<Long>>> execute(String first, String second) {
        DynamicObject event = event("[" + first + "," + second + "]");
        DynamicObject set = query("hpdi_subapiset")[0];
        for (String entity : new String[] {JOB, LABOR, EDU}) {
            DynamicObject deploy = row("hrcs_apiregister", "number", entity, "entity", entity);
            row("hrcs_msgsubapi", "id", deploy.getPkValue(), "msgsubno", "SUB1", "number", entity, "apitype", "1",
                    "service", "IHRCSApiDataService", "method", "query", "params", "{\"person\":\"\"}");
            DynamicObject entry = addRow(set, "entryentity", "apideploy", deploy, "isconvertobject", true,
                    "targetobject", row("bos_entityobject", "number", entity));
            addRow(entry, "inputsubentryentity", "fieldkey", "person", "fieldsource", "personId");
            for (String field : new String[] {"boid", "iscurrentversion", "startdate", "enddate", "ishighestdegree"}) {
                addRow(entry, "outputsubentryentity", "apifieldkey", field, "mapfieldkey", field);
            }
        }
        save(set);
        DynamicObject rule = row("hpdi_taskrule", "enable", "1");
        DynamicObject[] tasks = {salTask(event, rule, "B", 1, "B"), salTask(event, rule, "B", 2, "B")};
        operate("executetask", "hpdi_taskcenter", null, tasks);
        List<Map<String, List<Long>>> received = new ArrayList<>();
        for (DynamicObject task : tasks) {
            Map<String, Object> converted = (Map<String, Object>) query("standin_collaexec", "taskcenter",
                    task.getPkValue())[0].get("convertedapiresult");
            Map<String, List<Long>> boids = new HashMap<>();
            converted.forEach((api, rows) -> {
                List<Long> ids = new ArrayList<>();
                for (DynamicObject object : (List<DynamicObject>) rows) {
                    ids.add(object.getLong("boid"));
                }
                boids.put(api, ids);
            });
            received.add(boids);
        }
        return received;
    }

    @Test
    public void addChangeOfFlowTypeOneOrTwoPicksTheChangedBoid() {
        api(JOB, 11, 71, true, "2020-01-01", "2020-12-31", false);
        api(JOB, 11, 72, true, "2021-01-01", "2999-12-31", false);
        api(LABOR, 11, 81, true, "2020-01-01", "2020-12-31", false);
        api(LABOR, 11, 82, true, "2021-01-01", "2999-12-31", false);
        // flow type 1: the first add (mode 0) names the boid
        change(900, JOB, "0", 71);
        change(900, LABOR, "0", 81);
        // flow type 2: the disable (mode 2) names it; a boid the API did not return gives no rows
        change(901, JOB, "0", 72);
        change(901, JOB, "2", 71);
        change(901, LABOR, "0", 82);
        change(901, LABOR, "2", 99);

        List<Map<String, List<Long>>> received = execute("{\"flowType\":\"1\",\"recordId\":900,\"personId\":11}",
                "{\"flowType\":\"2\",\"recordId\":901,\"personId\":11}");

        assertEquals(Arrays.asList(71L), received.get(0).get(JOB));
        assertEquals(Arrays.asList(81L), received.get(0).get(LABOR));
        assertEquals(Arrays.asList(71L), received.get(1).get(JOB));
        assertEquals(Collections.emptyList(), received.get(1).get(LABOR));
    }

    @Test
    public void withoutAnAddOfItsFlowTheGroupWhoseCurrentRowEndsLatestIsTaken() {
        api(JOB, 11, 71, true, "2020-01-01", "2020-12-31", false);
        api(JOB, 11, 72, true, "2021-01-01", "2999-12-31", false);
        // same end, later start: 73 wins with all its rows; 74 has no current row
        api(JOB, 11, 73, false, "2021-06-01", "2021-12-31", false);
        api(JOB, 11, 73, true, "2022-01-01", "2999-12-31", false);
        api(JOB, 11, 74, false, "2023-01-01", "3999-12-31", false);
        change(902, JOB, "1", 71);
        change(903, JOB, "0", 71);

        List<Map<String, List<Long>>> received = execute("{\"flowType\":\"1\",\"recordId\":902,\"personId\":11}",
                "{\"flowType\":\"0\",\"recordId\":903,\"personId\":11}");

        for (Map<String, List<Long>> boids : received) {
            assertEquals(Arrays.asList(73L, 73L), boids.get(JOB));
        }
    }

    @Test
    public void educationKeepsTheGroupOfTheCurrentHighestDegreeElseAllRows() {
        api(EDU, 11, 91, true, "2010-01-01", "2999-12-31", false);
        api(EDU, 11, 92, false, "2012-01-01", "2999-12-31", true);
        api(EDU, 11, 93, true, "2014-01-01", "2999-12-31", true);
        api(EDU, 12, 94, true, "2010-01-01", "2999-12-31", false);
        api(EDU, 12, 95, false, "2012-01-01", "2999-12-31", true);

        List<Map<String, List<Long>>> received = execute("{\"flowType\":\"1\",\"recordId\":904,\"personId\":11}",
                "{\"flowType\":\"1\",\"recordId\":904,\"personId\":12}");

        assertEquals(Arrays.asList(93L), received.get(0).get(EDU));
        assertEquals(Arrays.asList(94L, 95L), received.get(1).get(EDU));
    }
}
