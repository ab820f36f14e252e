/*
 * Seeds an employee whose org relation was revised, encodes a Base64 message naming the revise
 * records, and passes it to the consumerSaveMsg service. The tests then read back the revision
 * log, keyed by the message-center id, and its detail rows. Other cases check that a failing
 * extension is logged while the other tasks still run, that the detail hyperlink keeps the
 * servicelength row, and that an unreadable message stores nothing. The last two run markpassed
 * and cancelmarkpassed on a log's processstatus.
 */
package kd.swc.hpdi.revise;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.EntryGrid;
import kd.bos.mvc.form.FormView;
import kd.hr.hbp.common.mservice.HRMServiceResult;
import kd.swc.hpdi.HostTestCase;

/**
 * An employee-info revision from the HR message center (IHPDIEmployeeReviseService.consumerSaveMsg),
 * and marking its log processed and cancelling the mark.
 */
public class EmpInfoReviseTest extends HostTestCase {

    /**
     * Id of the message-center row. Results are read back under it, both as the log's primary key
     * and as the msgcenter filter of the detail rows.
     */
    private static final long MSG_CENTER = 900L;

    /**
     * Set by seedRevision so that a test can compare the tax file's relation with the generated id
     * of newRel.
     */
    private DynamicObject oldRel;
    private DynamicObject newRel;

    /** Employee E001 (person 11) moved from org 601 to 602; the revision of that relation is record 1. */
    private String seedRevision(String empNumber) {
        // Employee 12 and person 11 are the same ids used by both relations and by the revise
        // record, which ties these rows together.
        row("hrpi_employee", "id", 12L, "empnumber", empNumber, "person", 11L, "name", "Zhang");
        // The old version is not current. The new one, with the same boid 70, is current and
        // primary, so the revision records a move from adminorg 601 to 602.
        oldRel = row("hrpi_empposorgrel", "person", 11L, "employee", 12L, "boid", 70L, "adminorg", 601L,
            "iscurrentversion", "0");
        newRel = row("hrpi_empposorgrel", "person", 11L, "employee", 12L, "boid", 70L, "adminorg", 602L,
            "iscurrentversion", "1", "datastatus", "1", "initstatus", "2", "isprimary", "1");
        // Revise record 1 points from oldRel to newRel by their generated ids. Its revisetype 5 is
        // what the detail row is expected to repeat.
        row("hspm_reviserecord", "id", 1L, "entitynumber", "hrpi_empposorgrel", "revisetype", "5",
            "reviseboid", 70L, "revisebeforeid", oldRel.getLong("id"), "reviseafterid", newRel.getLong("id"),
            "person", 11L, "employee", 12L);
        // The tax file starts on the old relation, so the first test can see it move to the
        // current one.
        row("iit_taxfile", "person", 11L, "empposorgrel", oldRel.getLong("id"));
        // The content is a Base64-serialized map of the entity name and the list of revise record
        // ids. The same text is stored in the message-center params and returned for consume.
        String content = SerializationUtils.serializeToBase64(map("entityNumber", "hrpi_empposorgrel",
            "reviserecordList", Arrays.asList(1L)));
        row("hrcs_msgcenter", "id", MSG_CENTER, "params", content);
        return content;
    }

    /**
     * Calls the service with an hpdi_msgreceive record that carries the message-center id and the
     * message content.
     */
    private static HRMServiceResult consume(String content) {
        return service("IHPDIEmployeeReviseService", "consumerSaveMsg",
            record("hpdi_msgreceive", "msgcenterbo", MSG_CENTER, "msgcontent", content));
    }

    private static DynamicObject[] details() {
        return query("hpdi_emprevisedet", "msgcenter", MSG_CENTER);
    }

    @Test
    public void aRevisionIsLoggedAndItsTasksRun() {
        HRMServiceResult result = consume(seedRevision("E001"));

        assertTrue(result.getMessage(), result.isSuccess());
        // On success the log's msgtype repeats the entity name and its adminorg is the new
        // relation's 602. processstatus is A and msgconsumestatus is B.
        DynamicObject log = stored("hpdi_empreviselog", MSG_CENTER);
        assertEquals("hrpi_empposorgrel", log.getString("msgtype"));
        assertEquals("A", log.getString("processstatus"));
        assertEquals(602L, log.getLong("adminorg"));
        assertEquals("B", log.getString("msgconsumestatus"));
        DynamicObject[] details = details();
        assertEquals(1, details.length);
        assertEquals("5", details[0].getString("revisetype"));
        assertEquals(70L, details[0].getLong("revisebo"));
        // The abstract of the single detail row names the changed field adminorg.
        assertTrue(details[0].getString("reviseabstract").contains("adminorg"));
        // the payroll person is synced and the tax file follows the current relation
        DynamicObject[] persons = query("hsas_person");
        // persons[0] is the synced payroll person and carries the employee number E001.
        assertEquals("E001", persons[0].getString("empnumber"));
        DynamicObject taxFile = query("iit_taxfile")[0];
        assertEquals(newRel.getLong("id"), taxFile.getLong("empposorgrel"));
    }

    @Test
    public void aFailedTaskIsLoggedOnTheRevisionAndTheOthersStillRun() {
        String content = seedRevision("E001");
        // An enabled extension on the afterReviseMsg point names the class x.Missing, which this
        // test expects to fail when it runs.
        row("hbp_extension", "extpoint",
            "kd.sdk.swc.hpdi.business.extpoint.msgreceive.ICollaReviseMsgExtService#afterReviseMsg",
            "classname", "x.Missing", "enable", "1");

        // The service still reports success; the failure shows only on the log.
        assertTrue(consume(content).isSuccess());

        DynamicObject log = stored("hpdi_empreviselog", MSG_CENTER);
        // msgconsumestatus is A here, against B in the passing case. errormsg starts with the
        // extension-point failure prefix and is also the assertion text.
        assertEquals("A", log.getString("msgconsumestatus"));
        assertTrue(log.getString("errormsg"), log.getString("errormsg").startsWith("人员信息修订扩展点执行失败："));
        // The payroll person is still synced, so the tasks other than the failing extension still
        // ran.
        assertEquals(1, query("hsas_person").length);
    }

    @Test
    public void theServiceLengthRowStaysWhenTheRevisionHasNoDisplayTexts() {
        // Two versions of the same entry relation that differ only in servicelength, 10 and then
        // 12. No display texts are supplied for the revision.
        DynamicObject before = row("hrpi_empentrel", "number", "R1", "servicelength", 10);
        DynamicObject after = row("hrpi_empentrel", "number", "R1", "servicelength", 12);
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("hpdi_dynamicentry");
        // entryData is a JSON list with one row. Its data map gives the entity, boid, revise type
        // and the before and after ids under the _$ keys.
        parameter.setCustomParam("entryData", JSON.toJSONString(Arrays.asList(map("data", map(
            "_$entitynumber", "hrpi_empentrel", "_$reviseboid", 70L, "_$revisetype", "5",
            "_$revisebeforeid", before.getLong("id"), "_$reviseafterid", after.getLong("id"))))));
        FormView view = FormView.open(parameter);

        // Clicking the view-detail link of row 0 opens a child form. That form's entryData must
        // still list a row whose field is servicelength.
        view.<EntryGrid>getControl("entryentity").hyperLinkClick("_$viewdetail", 0);

        String entryData = view.getShownForms().get(0).getCustomParam("entryData");
        assertTrue(entryData, entryData.contains("\"field\":\"servicelength\""));
    }

    @Test
    public void anUnreadableMessageFailsAndSavesNothing() {
        seedRevision("E001");
        // Content that is not Base64 makes the call fail. Neither a detail row nor a log row is
        // saved.
        HRMServiceResult result = consume("not base64!");
        assertFalse(result.isSuccess());
        assertEquals(0, details().length);
        assertEquals(0, query("hpdi_empreviselog").length);
    }

    /**
     * Stores a log in statusBefore and executes the operation on it without an option. It then
     * reloads the stored row and compares its processstatus with statusAfter.
     */
    private static void operate(String key, String statusBefore, String statusAfter) {
        DynamicObject log = row("hpdi_empreviselog", "msgtype", "hrpi_empposorgrel", "processstatus", statusBefore);
        OperationResult result = execute(key, "hpdi_empreviselog", null, log);
        assertTrue(result.isSuccess());
        assertEquals(statusAfter, stored("hpdi_empreviselog", log.getPkValue()).getString("processstatus"));
    }

    @Test
    public void aLogIsMarkedProcessed() {
        // markpassed moves a log from A to B, and the next test moves it back.
        operate("markpassed", "A", "B");
    }

    @Test
    public void theMarkIsCancelled() {
        operate("cancelmarkpassed", "B", "A");
    }
}
