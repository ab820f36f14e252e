/*
 * Before the transaction, sets processstatus to "B" on every record of the operation. It is the
 * counterpart of EmpInfoReviseCancelMarkPassedOp, which sets the field back to "A".
 */
package kd.swc.hpdi.opplugin.web.msgreceive;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
* @description:员工基础信息（修订）-提交修订标识
*/
public class EmpInfoReviseMarkPassedOp extends AbstractOperationServicePlugIn {
    private static final Log LOGGER = LogFactory.getLog(EmpInfoReviseMarkPassedOp.class);
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs args) {
        List<String> fieldKeys = args.getFieldKeys();
        // Requested so the records carry processstatus when it is overwritten before the
        // transaction.
        fieldKeys.add("processstatus");
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs args) {
        super.beforeExecuteOperationTransaction(args);

        DynamicObject[] entities = args.getDataEntities();
        for(DynamicObject entity:entities){
            // 流程状态设置为B
            entity.set("processstatus","B");
        }
    }
}
