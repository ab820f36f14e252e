package kd.swc.hpdi.opplugin.web.msgreceive;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * @description:消息接收中心-提交标识通过
 */

public class MsgReceiveMarkPassedOp extends AbstractOperationServicePlugIn {
    private static final Log LOGGER = LogFactory.getLog(MsgReceiveMarkPassedOp.class);

    /**
     * Loads both fields so they can be written before the transaction saves the entities.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs args) {
        List<String> fieldKeys = args.getFieldKeys();
        fieldKeys.add("taskcreatestatus");
        fieldKeys.add("errormsg");
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs args) {
        super.beforeExecuteOperationTransaction(args);
        DynamicObject[] entities = args.getDataEntities();
        // Marks every message "D" and clears its error text.
        for (DynamicObject entity : entities) {
            entity.set("taskcreatestatus","D");
            entity.set("errormsg",null);
        }
    }
}
