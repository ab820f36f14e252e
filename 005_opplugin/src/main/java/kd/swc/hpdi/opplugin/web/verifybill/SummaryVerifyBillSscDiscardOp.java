/*
 * Cleans up shared-service-center tasks and workflows after summary verification bills are
 * discarded. For the "discard" operation, work is handed to the common async thread pool, so the
 * operation does not wait for it. The tasks of each bill are queried through the ssc ITaskService.
 * Each bill's first task is queued for deletion when its state is "12" and for termination
 * otherwise, and each list is sent in one batched call. Running workflows keyed by the bill ids
 * are then abandoned. Any exception is logged and swallowed, so cleanup failures never affect the
 * discard itself.
 */
package kd.swc.hpdi.opplugin.web.verifybill;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.swc.hsbp.business.threadpool.SWCThreadPoolFactory;
import kd.swc.hsbp.common.util.SWCListUtils;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.ObjectUtils;

/**
 * 汇总校验单操作-作废 for 服务中心
 */
public class SummaryVerifyBillSscDiscardOp extends AbstractOperationServicePlugIn {

    private static final Log logger = LogFactory.getLog(SummaryVerifyBillSscDiscardOp.class);

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs args) {
        super.afterExecuteOperationTransaction(args);
        // The plugin may be bound to other operations, so every key except "discard" is ignored.
        if (!"discard".equals(args.getOperationKey())) {
            return;
        }
        // The data entities are captured by the lambda and processed on a pool thread after this
        // method returns.
        SWCThreadPoolFactory.getCommonAsyncThreadpool().execute(() -> discardData(args.getDataEntities()));
    }

    private void discardData(DynamicObject[] dataList) {
        try {
            // Bill ids are also kept as strings because the workflow calls below take them as
            // business keys.
            List<String> assignIdsList = Lists.newArrayListWithExpectedSize(10);
            List<Map<String, Object>> list = Lists.newArrayListWithExpectedSize(11);
            for (DynamicObject data : dataList) {
                Map<String, Object> paramMap = Maps.newHashMapWithExpectedSize(16);
                // Each query entry pairs a bill id with its entity type name, and all entries go
                // to taskQueryByBillId in one call.
                paramMap.put("billId", data.getLong("id"));
                assignIdsList.add(data.getString("id"));
                paramMap.put("entityNumber", data.getDynamicObjectType().getName());
                list.add(paramMap);
            }
            Map<String, Object> paramMap = Maps.newHashMapWithExpectedSize(16);
            paramMap.put("list", list);
            logger.info("ITaskService#taskQueryByBillId list:{}", list);
            Map<String, Object> result = (Map<String, Object>)DispatchServiceHelper.invokeBizService("ssc", "task",
                "ITaskService", "taskQueryByBillId", new Object[] {paramMap});
            logger.info("ITaskService#taskQueryByBillId result:{}", result);
            //登录人
            long currUserId = RequestContext.get().getCurrUserId();
            // Everything after the query, including workflow abandonment, runs only when the
            // result is non-empty and its success value equals the string "true".
            if (ObjectUtils.isNotEmpty(result) && result.get("success").equals("true")) {
                List<Map<String, Object>> terminateList = Lists.newArrayListWithExpectedSize(11);
                List<Map<String, Object>> deleteList = Lists.newArrayListWithExpectedSize(11);
                Map<String, Object> data = (Map<String, Object>)result.get("data");
                if (ObjectUtils.isNotEmpty(data)) {
                    List<Map<String, Object>> billTaskMapList = (List)data.get("billTaskMapList");
                    if (SWCListUtils.isEmpty(billTaskMapList)) {
                        // No tasks to handle; the workflow abandonment below still runs.
                        billTaskMapList = Lists.newArrayList();
                    }
                    for (Map<String, Object> billTaskMap : billTaskMapList) {
                        List<Map<String, Object>> taskList = (List)billTaskMap.get("taskList");
                        if (CollectionUtils.isEmpty(taskList)) {
                            continue;
                        }
                        // Only the first task of each bill's list is acted on. A bill with two
                        // tasks has just taskList.get(0) deleted or terminated.
                        Map<String, Object> task = taskList.get(0);
                        Object state = task.get("state");
                        Object taskId = task.get("taskId");
                        Object personId = task.get("personId");
                        //状态为12的任务调删除接口，其余调终止接口
                        if (state.equals("12")) {
                            Map<String, Object> deleteParamMap = Maps.newHashMapWithExpectedSize(16);
                            deleteParamMap.put("taskId", taskId);
                            deleteParamMap.put("currentPersonId", currUserId);
                            deleteList.add(deleteParamMap);
                        } else {
                            Map<String, Object> terminateParamMap = Maps.newHashMapWithExpectedSize(16);
                            terminateParamMap.put("taskId", taskId);
                            terminateParamMap.put("currentPersonId", currUserId);
                            terminateParamMap.put("operatorId", personId);
                            terminateList.add(terminateParamMap);
                        }
                    }
                }
                logger.info("ITaskService#taskQueryByBillId terminateList:{},deleteList:{}", terminateList, deleteList);
                //终结
                if (terminateList.size() > 0) {
                    Map<String, Object> terminateParamMap = Maps.newHashMapWithExpectedSize(16);
                    terminateParamMap.put("list", terminateList);
                    Map<String, Object> terminateMap = (Map<String, Object>)DispatchServiceHelper.invokeBizService("ssc",
                        "task", "ITaskService", "taskApproveByTerminate", new Object[] {terminateParamMap});
                    logger.info("ITaskService#taskQueryByBillId terminateMap:{}", terminateMap);
                }
                //删除
                if (deleteList.size() > 0) {
                    Map<String, Object> deleteParamMap = Maps.newHashMapWithExpectedSize(16);
                    deleteParamMap.put("list", deleteList);
                    Map<String, Object> deleteMap = (Map<String, Object>)DispatchServiceHelper.invokeBizService("ssc",
                        "task", "ITaskService", "taskDeleteByTaskId", new Object[] {deleteParamMap});
                    logger.info("ITaskService#taskQueryByBillId deleteMap:{}", deleteMap);
                }
                // 废弃单据上进行中的工作流
                for (String assignIds : assignIdsList) {
                    // Abandonment is attempted only for bills whose workflow inProcess reports as
                    // running.
                    if (WorkflowServiceHelper.inProcess(assignIds)) {
                        // 废弃工作流任务
                        WorkflowServiceHelper.abandonByBusienssKey(assignIds);
                    }
                }
            }
        } catch (Exception exception) {
            // Only the exception message is logged, without the stack trace.
            logger.error("afterExecuteOperationTransaction exception：{}", exception.getMessage());
        }
    }

}
