/*
 * After the transaction, each message record is reset to taskcreatestatus "A" with an empty
 * errormsg. It is then saved through the hpdi_msgreceive data helper and handed to the
 * asynchronous task creator. The returned futures are collected per record and awaited one after
 * another. As a result, the method returns only after every task creation has finished or failed,
 * unless an interrupt ends the waiting. The records are checked beforehand by the added validator.
 */
package kd.swc.hpdi.opplugin.web.msgreceive;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.swc.hpdi.business.msgreceive.TaskCenterCreateAsyncHelper;
import kd.swc.hpdi.common.entity.CollaResultEntity;
import kd.swc.hpdi.opplugin.validator.MsgReceiveCenterCreateTaskAddValidator;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 *     消息接收中心创建任务，初始化数据
 */
public class MsgReceiveCenterCreateTaskOp extends AbstractOperationServicePlugIn {


    private static final Log LOGGER = LogFactory.getLog(MsgReceiveCenterCreateTaskOp.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs args) {
        List<String> fieldKeys = args.getFieldKeys();
        // Loads the status, error and message fields so the records that are saved and passed to
        // the task creator carry them.
        fieldKeys.add("taskcreatestatus");
        fieldKeys.add("number");
        fieldKeys.add("msgfailmsg");
        fieldKeys.add("msgcloud");
        fieldKeys.add("msgapp");
        fieldKeys.add("msgbusinesstype");
        fieldKeys.add("msgaction");
        fieldKeys.add("sendtime");
        fieldKeys.add("sender");
        fieldKeys.add("msgsubno");
        fieldKeys.add("errormsg");
        fieldKeys.add("msgcenterbo");
        fieldKeys.add("msgcontent");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        // Registers the validator that checks the records before the operation runs.
        args.addValidator(new MsgReceiveCenterCreateTaskAddValidator());
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs args) {
        super.afterExecuteOperationTransaction(args);
        DynamicObject[] msgDatas = args.getDataEntities();
        SWCDataServiceHelper serviceHelper =new SWCDataServiceHelper("hpdi_msgreceive");
        // Keyed by the record itself. The map only gathers the futures for the waiting loop below.
        Map<DynamicObject, Future<CollaResultEntity<String>>> resultMap = new HashMap<>(msgDatas.length);
        for (DynamicObject msgData :msgDatas) {
            msgData.set("taskcreatestatus","A");
            msgData.set("errormsg","");

            // Each record is saved with status "A" and an empty error before its task is started.
            serviceHelper.saveOne(msgData);
                Future<CollaResultEntity<String>> result = TaskCenterCreateAsyncHelper.getInstance().createTaskByMsg(msgData);
                resultMap.put(msgData, result);
        }
        // A failed future is logged and the waiting goes on for the rest; an interrupt ends the
        // waiting and keeps the thread's interrupt flag. Errors are logged and never rethrown.
        for (Map.Entry<DynamicObject, Future<CollaResultEntity<String>>> entry : resultMap.entrySet()) {
            Future<CollaResultEntity<String>> future = entry.getValue();
            try{
                // Blocks until this task ends. The returned result entity is discarded, so its
                // content is not inspected here.
                future.get();
            } catch (InterruptedException ex){
                Thread.currentThread().interrupt();
                LOGGER.error("[colla]MsgReceiveCenterCreateTaskOp afterExecuteOperationTransaction interrupted", ex);
                break;
            } catch (ExecutionException ex){
                LOGGER.error("[colla]MsgReceiveCenterCreateTaskOp afterExecuteOperationTransaction error", ex);
            }
        }
    }
}
