/*
 * Before the transaction, sets taskcreatestatus back to "A" on every record, undoing the "D" that
 * MsgReceiveMarkPassedOp writes. Unlike that plugin, it leaves errormsg untouched.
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
 * @description:消息接收中心-提交标识撤销
 */
public class MsgReceiveCancelMarkPassedOp extends AbstractOperationServicePlugIn {

    private static final Log LOGGER = LogFactory.getLog(MsgReceiveCancelMarkPassedOp.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs args) {
        List<String> fieldKeys = args.getFieldKeys();
        // Only the status field is loaded, since it is the only field this plugin writes.
        fieldKeys.add("taskcreatestatus");
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs args) {
        super.beforeExecuteOperationTransaction(args);
        DynamicObject[] entities = args.getDataEntities();
        for (DynamicObject entity : entities) {
            // 任务创建状态设置为 A
            entity.set("taskcreatestatus","A");
        }
    }


}
