/*
 * Saves task-center tasks and then runs at once those whose task rule is marked immediate. Before
 * the transaction, every task's status is set to C. After the transaction, the immediate tasks are
 * re-queried and passed to the executetask operation with the manner auto and the right and
 * data-permission checks skipped. If that operation fails, its error messages are grouped by task
 * id. Each failing task is then saved with status E and the combined text.
 */
package kd.swc.hpdi.opplugin.web.basedata;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCHisBaseDataHelper;

/**
 * 人员任务中心保存操作
 */
public class TaskCenterSaveOp extends AbstractOperationServicePlugIn {


    @Override
    public void onPreparePropertys(PreparePropertysEventArgs args) {
        super.onPreparePropertys(args);
        List<String> fieldKeys = args.getFieldKeys();
        fieldKeys.add("taskrule");
        fieldKeys.add("status");
        // Loaded with the task so the after-transaction step can pick immediate tasks without
        // another query.
        fieldKeys.add("taskrule.immediately");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        super.onAddValidators(args);
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs args) {
        super.beforeExecuteOperationTransaction(args);
        DynamicObject[] data = args.getDataEntities();
        if (data == null || data.length == 0) {
            return;
        }
        for (DynamicObject datum : data) {
            // Every task in the batch gets status C before it is written.
            datum.set("status", "C");
        }
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs args) {
        super.beginOperationTransaction(args);
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs args) {
        super.endOperationTransaction(args);
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs args) {
        super.afterExecuteOperationTransaction(args);
        DynamicObject[] taskCenters = args.getDataEntities();
        if (taskCenters == null || taskCenters.length == 0) {
            return;
        }
        List<Long> immediatelyTaskIds = new ArrayList<>(taskCenters.length);
        for (DynamicObject taskCenter : taskCenters) {
            // Only tasks whose rule carries the immediate flag are run from this operation.
            if (taskCenter.getBoolean("taskrule.immediately")) {
                immediatelyTaskIds.add(taskCenter.getLong("id"));
            }
        }
        // 立即运行协作任务
        String taskCenterClass = Arrays.stream(taskCenters).findFirst().map(item -> item.getDynamicObjectType().getName()).orElse("hpdi_taskcenter");
        SWCDataServiceHelper swcDataServiceHelper = new SWCDataServiceHelper(taskCenterClass);
        // Re-reads the saved tasks with the full property set of the form, so the executetask
        // operation receives complete objects.
        DynamicObject[] query =
                swcDataServiceHelper.query(
                        SWCHisBaseDataHelper.getSelectProperties(taskCenterClass),
                        new QFilter[]{new QFilter("id", "in", immediatelyTaskIds)});
        // 自动运行
        OperateOption option = OperateOption.create();
        option.setVariableValue("ishasright", Boolean.toString(true));
        option.setVariableValue("skipCheckDataPermission", Boolean.toString(true));
        // auto marks these runs as automatic, unlike the manual default used by the execute
        // operation when no manner is given.
        option.setVariableValue("taskexecmanner", "auto");
        // 执行操作
        OperationResult executeResult = OperationServiceHelper.executeOperate("executetask", taskCenterClass, query, option);
        // 错误处理
        if (executeResult.isSuccess()) {
            return;
        }
        List<IOperateInfo> allErrorOrValidateInfo = executeResult.getAllErrorOrValidateInfo();
        if (CollectionUtils.isEmpty(allErrorOrValidateInfo)) {
            return;
        }
        // 赋值错误的数据
        String errorMsg = executeResult.getMessage();
        Map<Long, List<String>> messagesMap = new HashMap<>(16);
        for (IOperateInfo iOperateInfo : allErrorOrValidateInfo) {
            // The cast expects each primary key to be a Long; messages for the same task are
            // collected into one list.
            Long pkValue = (Long) iOperateInfo.getPkValue();
            List<String> msgs = messagesMap.computeIfAbsent(pkValue, item -> new ArrayList<>(10));
            msgs.add(iOperateInfo.getMessage());
        }
        List<DynamicObject> updateMessageObject = new ArrayList<>(query.length);
        for (DynamicObject object : query) {
            long taskId = object.getLong("id");
            // Tasks without any error info are left as they are and are not saved again.
            List<String> messageList = messagesMap.getOrDefault(taskId, new ArrayList<>(10));
            if (!CollectionUtils.isEmpty(messageList)) {
                object.set("taskexecutestatus", "E");
                // The text is the operation's overall message, a line separator, then each of the
                // task's messages on its own line, for example "summary", "msgA", "msgB" on three
                // lines.
                object.set("executefailmsg", errorMsg + System.lineSeparator() + messageList.stream().collect(Collectors.joining(System.lineSeparator())));
                updateMessageObject.add(object);
            }
        }
        // 更新数据
        swcDataServiceHelper.save(updateMessageObject.toArray(new DynamicObject[0]));
    }

}
