// Stand-in for the host platform's workflow service: process instances are wf_processinstance rows of the store.
package kd.bos.servicehelper.workflow;

import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * Nothing in the project starts a workflow; a running process is a wf_processinstance row whose
 * businesskey is the bill id, put there by whoever starts it (a test, the example).
 */
public class WorkflowServiceHelper {

    private static final SWCDataServiceHelper PROCESS_HELPER = new SWCDataServiceHelper("wf_processinstance");

    public static boolean inProcess(String businessKey) {
        return PROCESS_HELPER.isExists(new QFilter[] {new QFilter("businesskey", "=", businessKey)});
    }

    public static void abandonByBusienssKey(String businessKey) {
        PROCESS_HELPER.deleteByFilter(new QFilter[] {new QFilter("businesskey", "=", businessKey)});
    }
}
