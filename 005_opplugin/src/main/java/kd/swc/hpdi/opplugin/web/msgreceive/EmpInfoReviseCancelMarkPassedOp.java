/*
 * Before the transaction, sets processstatus to "A" on every record of the operation. This is the
 * value that EmpInfoReviseMarkPassedOp replaces with "B". The field is requested in
 * onPreparePropertys so the records carry it when it is set.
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
* @description:员工基础信息修订-修订标识撤销
*/
public class EmpInfoReviseCancelMarkPassedOp extends AbstractOperationServicePlugIn {
    private static final Log LOGGER = LogFactory.getLog(EmpInfoReviseCancelMarkPassedOp.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs args) {
        List<String> fieldKeys = args.getFieldKeys();
        fieldKeys.add("processstatus");
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs args) {
        super.beforeExecuteOperationTransaction(args);
        DynamicObject[] entities = args.getDataEntities();
        for (DynamicObject entity:entities){
            // The value is written on every record without checking its current status.
            entity.set("processstatus","A");
        }


    }
}
