/*
 * Runs the executetask operation on each enabled task-center record of a given task rule whose
 * execute status is B. Each record is invoked in its own transaction handle, with options marking
 * automatic execution and skipped data-permission checks. A failure on one record is added to a
 * shared buffer and does not stop the others. Once all records are processed, any collected
 * messages are thrown together as one RuntimeException.
 */
package kd.swc.hpdi.business.task;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.service.operation.OperationServiceImpl;
import kd.bos.util.JSONUtils;
import kd.bos.util.StringUtils;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCHisBaseDataHelper;

/**
 * @Description 任务执行
 */
public class TaskRuleExecTaskHelper {
    private static Log LOGGER = LogFactory.getLog(TaskRuleExecTaskHelper.class);
    private static String KEY_TASKRULE = "taskRuleId";
    private static String OP_EXECUTETASK = "executetask";

    /**
     * @Description 执行任务规则下的待执行任务
     */
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        LOGGER.info("TaskRuleExecTask execute begin...");
        LOGGER.info("TaskRuleExecTask execute ing...checkAppBlack...ok...");
        //没有任务规则id,就没有必要继续执行
        if (!map.containsKey(KEY_TASKRULE)) {
            try {
                LOGGER.error("TaskRuleExecTask execute ing...containsKey...fail...{}", JSONUtils.toString(map));
            } catch (IOException e) {
                LOGGER.error("TaskRuleExecTask execute ing...containsKey...fail...", e);
            }
            return;
        }
        // String.valueOf accepts a Long or a numeric string, e.g. 1024L and "1024" both give 1024;
        // a non-numeric value throws NumberFormatException.
        Long taskRuleId = Long.parseLong(String.valueOf(map.get(KEY_TASKRULE)));
        SWCDataServiceHelper registerHelper = new SWCDataServiceHelper("hpdi_taskcenter");
        QFilter filter = new QFilter("taskrule", "=", taskRuleId);
        filter.and("taskexecutestatus", "=", "B");
        filter.and("enable", "=", "1");
        String field = SWCHisBaseDataHelper.getSelectProperties("hpdi_taskcenter");
        DynamicObject[] dys = registerHelper.query(field, new QFilter[] {filter});
        // When no record matches, the run ends quietly.
        if (ArrayUtils.isEmpty(dys)) {
            return;
        }
        // Shared with executeOp and dealOperationResult, which only append to it.
        StringBuffer errorMsg = new StringBuffer();
        for (DynamicObject dy : dys) {
            executeOp(OP_EXECUTETASK, dy, errorMsg);
        }

        LOGGER.error("TaskRuleExecTask execute end.........taskRuleId={}", taskRuleId);
        // Messages are joined with no separator, so errors "A" and "B" surface as "AB".
        if (errorMsg.length() != 0) {
            throw new RuntimeException(errorMsg.toString());
        }
    }

    /**
     * @param opName : 操作编码
     * @param dy : 任务数据
     * @param errorMsg : 错误信息
     */
    public void executeOp(String opName, DynamicObject dy, StringBuffer errorMsg) {
        // Each record gets its own handle: it is committed on normal return, marked for rollback
        // on exception, and closed in finally.
        TXHandle txHandle = TX.required();
        try {
            OperateOption operateOption = OperateOption.create();
            operateOption.setVariableValue("taskexecmanner", "auto");
            operateOption.setVariableValue("ishasright", "true");
            operateOption.setVariableValue("skipCheckDataPermission", Boolean.toString(true));
            OperationServiceImpl opImpl = new OperationServiceImpl();
            OperationResult operationResult = opImpl.localInvokeOperation(opName, new DynamicObject[] {dy}, operateOption);
            // A result that is not successful only appends messages here and does not throw, so
            // the handle is still committed.
            dealOperationResult(operationResult, errorMsg);
            txHandle.commit();
        } catch (Exception e) {
            // An exception is logged, rolled back and added to errorMsg, so it makes execute
            // throw.
            LOGGER.error("TaskRuleExecTask execute ing...executeOp...fail...id={}", dy.get("id"), e);
            txHandle.markRollback();
            errorMsg.append(e.getMessage());
        } finally {
            txHandle.close();
        }
    }

    private void dealOperationResult(OperationResult operationResult, StringBuffer errorMsg) {
        if (!operationResult.isSuccess()) {
            List<IOperateInfo> operateInfos = operationResult.getAllErrorOrValidateInfo();
            for (IOperateInfo operateInfo : operateInfos) {
                errorMsg.append(operateInfo.getMessage());
            }
            String msg = operationResult.getMessage();
            // The overall message is a fallback, used only when there are no per-item error or
            // validation infos.
            if (CollectionUtils.isEmpty(operateInfos) && StringUtils.isNotEmpty(msg)){
                errorMsg.append(msg);
            }
        }
    }
}
