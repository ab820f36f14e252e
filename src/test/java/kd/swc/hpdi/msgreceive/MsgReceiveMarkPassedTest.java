/*
 * Runs the markpassed and cancelmarkpassed operations on a stored hpdi_msgreceive row, then reads
 * the row back to check its taskcreatestatus and errormsg.
 */
package kd.swc.hpdi.msgreceive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.swc.hpdi.HostTestCase;
import kd.swc.hsbp.common.util.SWCStringUtils;

/** Marking a message record passed and cancelling the mark. */
public class MsgReceiveMarkPassedTest extends HostTestCase {

    /**
     * Reloads the row by its primary key before executing, so the operation runs on the stored
     * state rather than on the object the test built. No operate option is passed.
     */
    private static OperationResult run(String opKey, DynamicObject msg) {
        return execute(opKey, "hpdi_msgreceive", null, stored("hpdi_msgreceive", msg.getPkValue()));
    }

    @Test
    public void markPassedSetsDAndClearsTheError() {
        // Starts from status C with an error text, so the test can show that marking passed both
        // moves the status to D and empties errormsg.
        DynamicObject msg = row("hpdi_msgreceive", "number", "M1", "taskcreatestatus", "C", "errormsg", "no rule");
        assertTrue(run("markpassed", msg).isSuccess());
        DynamicObject after = stored("hpdi_msgreceive", msg.getPkValue());
        assertEquals("D", after.getString("taskcreatestatus"));
        assertTrue(SWCStringUtils.isEmpty(after.getString("errormsg")));
    }

    @Test
    public void cancelMarkPassedResetsToA() {
        // Cancelling starts from D, the status markpassed leaves, and must end in A rather than
        // the earlier C.
        DynamicObject msg = row("hpdi_msgreceive", "number", "M1", "taskcreatestatus", "D");
        assertTrue(run("cancelmarkpassed", msg).isSuccess());
        assertEquals("A", stored("hpdi_msgreceive", msg.getPkValue()).getString("taskcreatestatus"));
    }
}
