/*
 * Turns one received process-message record into collaboration tasks on a thread pool. The record
 * is split into message entities, and each entity is validated and matched to a payroll management
 * organization and one task arrangement; every collaboration rule and field rule that the
 * arrangement references must be audited and enabled. For each entity, the verification helper
 * decides whether a verification bill is produced or a task is built directly, and the bills and
 * tasks are batch-saved only after the loop. Any exception stops the whole record, which is then
 * marked failed with the error text; otherwise it is marked successful.
 */
package kd.swc.hpdi.business.msgreceive;

import com.google.common.collect.Table;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.swc.hpdi.business.basedata.BUValueHelper;
import kd.swc.hpdi.business.cloudcolla.HPDICloudCollaHelper;
import kd.swc.hpdi.business.factory.CollaTaskServiceFactory;
import kd.swc.hpdi.business.service.ICollaTaskService;
import kd.swc.hpdi.common.entity.CollaResultEntity;
import kd.swc.hpdi.common.entity.CoreHRMessageContentEntity;
import kd.swc.hsbp.business.historynew.BaseDataHisHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCHisBaseDataHelper;
import kd.swc.hsbp.business.threadpool.SWCThreadPoolFactory;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * 协作任务中心创建，异步执行入口
 */
public class TaskCenterCreateAsyncHelper {
    private static final Log log = LogFactory.getLog(TaskCenterCreateAsyncHelper.class);

    private TaskCenterCreateAsyncHelper() {
    }

    /**
     * 单例Holder
     */
    private static class Load {
        /**
         * Holder idiom: the JVM initializes Load only on the first getInstance call, so the single
         * instance is created lazily and without explicit locking.
         */
        private static final TaskCenterCreateAsyncHelper msgReceiveCenterReceiveHelper = new TaskCenterCreateAsyncHelper();
    }

    /**
     * 获取单例
     *
     * @return
     */
    public static TaskCenterCreateAsyncHelper getInstance() {
        return Load.msgReceiveCenterReceiveHelper;
    }

    /**
     * 根据流程消息，创建协作任务
     *
     * @param msgReceiveLog
     * @return
     */
    public Future<CollaResultEntity<String>> createTaskByMsg(DynamicObject msgReceiveLog) {
        // Each call submits a new callable to the shared task-center-create pool. Errors from
        // splitting, validating, matching and saving are caught in call and returned as a failed
        // CollaResultEntity through the Future rather than thrown.
        return SWCThreadPoolFactory.getTaskCenterCreateThreadPool().submit(new TaskCenterCreateRunnable(msgReceiveLog));
    }

    /**
     * A non-static inner class, so call can use the outer singleton's getMapBU,
     * matchTaskRuleDyobj, generateTaskCenter and saveTaskManagement. One instance is created per
     * message record, so errorMsg belongs to a single run.
     */
    private class TaskCenterCreateRunnable implements Callable<CollaResultEntity<String>> {
        private DynamicObject msgReceiveObject;
        /**
         * Only the catch block in call adds to this list, so after the try it holds zero or one
         * message. Non-empty means the record is marked failed.
         */
        private List<String> errorMsg = new ArrayList<>(10);

        TaskCenterCreateRunnable(DynamicObject msgReceiveObject) {
            this.msgReceiveObject = msgReceiveObject;
        }

        @Override
        public CollaResultEntity<String> call() {
            try {
                // One record may split into several entities. A null or empty split is a failure,
                // because there is nothing to create.
                List<CoreHRMessageContentEntity> msgs = HPDICollaMsgServiceHelper.getInstance().splitMsgReceiveLog(msgReceiveObject);
                if (msgs == null || msgs.isEmpty()) {
                    throw new KDBizException(ResManager.loadKDString("\u6b64\u6d88\u606f\u6ca1\u6709\u62c6\u5206\u51fa\u4efb\u4f55\u6709\u6548\u7684\u534f\u4f5c\u4efb\u52a1\u3002",
                            "TaskCenterCreateAsyncHelper_3", "swc-hpdi-business", new Object[0]));
                }
                List<DynamicObject> tasks = new ArrayList<>(msgs.size());
                List<Map<String, Object>> verifyBills = new ArrayList<>(msgs.size());

                // The loop index is passed on as a 1-based sequence: the verification bill gets i
                // + 1, and getTask stores executeSeq as index + 1. The first entity therefore gets
                // 1.
                for (int i = 0; i < msgs.size(); i++) {
                    CoreHRMessageContentEntity msgEntity = msgs.get(i);
//                 数据通用校验
                    Map<String, Object> validateResult = HPDICollaMsgServiceHelper.getInstance().validateMsgEntity(msgEntity);
                    // The first entity that fails validation stops the loop. Tasks built for
                    // earlier entities are dropped, because tasks are only saved after the loop
                    // finishes.
                    if (!(boolean) validateResult.get("success")) {
                        throw new KDBizException((String) validateResult.get("msg"));
                    }

                    // The organization is matched from the record's message subscription number
                    // together with this entity's content.
                    DynamicObject bu = getMapBU(msgReceiveObject, msgEntity);
                    if (bu == null) {
                        throw new KDBizException(ResManager.loadKDString("\u5339\u914d\u7b97\u53d1\u85aa\u7ba1\u7406\u7ec4\u7ec7\u5931\u8d25\u3002",
                                "TaskCenterCreateAsyncHelper_4", "swc-hpdi-business", new Object[0]));
                    }

                    // The arrangement may be null here. validateTaskRule turns that case into an
                    // exception that names the organization.
                    DynamicObject taskRule = matchTaskRuleDyobj(msgReceiveObject, bu.getLong("id"));

                    // 检查任务编排是否存在关联的协作规则对象，是否都是可用且已审核的
                    validateTaskRule(taskRule, bu);

                    // Three outcomes: a verification bill that must be reviewed, verification that
                    // resolves to creating the task directly, or no verification, which also
                    // creates the task directly.
                    boolean isNeedVerified = CollaMsgVerifyBillHelper.getInstance().isNeedVerified(taskRule);
                    if (isNeedVerified) {
                        // 需要审核时生成伪单据
                        Map<String, Object> tempResult = CollaMsgVerifyBillHelper.getInstance().generateVerifyBill(taskRule, msgReceiveObject,
                                msgEntity, bu, i + 1);
                        if (!(boolean) tempResult.get("success")) {
                            throw new KDBizException((String) tempResult.get("msg"));
                        }
                        // 参数结构如下：code:MUST_VERIFY/SKIP_VERIFY,data:(Key：草稿编码)
                        String resultCode = (String) tempResult.get("code");
                        // Compared ignoring case. Any other code, including null, falls through to
                        // building the task directly, just like the skip case.
                        if ("MUST_VERIFY".equalsIgnoreCase(resultCode)) {
                            // 复核，添加到collection中
                            Map<String, Object> dataResult = (Map<String, Object>) tempResult.get("data");
                            // An empty data map is not collected, so no summary bill is saved for
                            // that entity.
                            if (!CollectionUtils.isEmpty(dataResult)) {
                                verifyBills.add(dataResult);
                            }
                        } else {
                            // 无需复核，直接生成任务
                            DynamicObject task = getTask(i, msgEntity, bu, taskRule);
                            tasks.add(task);
                        }
                    } else {
                        // 生成协作任务
                        DynamicObject task = getTask(i, msgEntity, bu, taskRule);
                        tasks.add(task);
                    }
                }

//              关联单据
                if (!CollectionUtils.isEmpty(verifyBills)) {
//                    批量存储和修改后续数据
                    CollaMsgVerifyBillHelper.getInstance().saveSummaryVerifyBills(verifyBills);
                }
                if (!CollectionUtils.isEmpty(tasks)) {
                    // 批量保存协作任务
                    CollaResultEntity<String> saveTaskManagement = saveTaskManagement(tasks);
                    if (!saveTaskManagement.isSuccess()) {
                        throw new KDBizException(saveTaskManagement.getMsg());
                    }
                }
            } catch (Exception e) {
                log.error(e);
                errorMsg.add(e.getMessage());
            }
            // An empty list means every step above completed, so the record is marked successful
            // and the result carries no data.
            if (!errorMsg.isEmpty()) {
                //更新创建状态为失败
                fail(msgReceiveObject, errorMsg);
                // Messages are joined with the platform line separator. With the single collected
                // entry, the result text is just that message.
                return new CollaResultEntity<String>().fail(errorMsg.stream().collect(Collectors.joining(System.lineSeparator())));
            }
            success(msgReceiveObject);
            return new CollaResultEntity<String>().success(null);
        }

        /**
         * Collects every problem with the referenced rules before throwing, so one exception
         * reports all failing collaboration rules and field rules, one per line. Rows with an
         * empty rule type or a rule id of 0 are ignored, and so are rules that the query does not
         * return.
         */
        private void validateTaskRule(DynamicObject taskRule, DynamicObject bu) {
            if (taskRule == null) {
                throw new KDBizException(ResManager.loadKDString("\u6ca1\u6709\u5339\u914d\u5230\u521b\u5efa\u7ec4\u7ec7\u4e3a\u201c{0}\u201d\u7684\u534f\u4f5c\u4efb\u52a1\u7f16\u6392\u3002",
                        "TaskCenterCreateAsyncHelper_5", "swc-hpdi-business", bu.getString("name")));
            }
            String trNumber = taskRule.getString("number");
            List<String> errorMsg = new ArrayList<>(10);
            DynamicObjectCollection entryEntity = taskRule.getDynamicObjectCollection("entryentity");
            // Groups rule ids by rule type so all types are fetched in one call. For example, rows
            // (A,5), (A,7), (B,9) become {A:[5,7], B:[9]}, and a repeated (A,5) adds nothing
            // because the ids are kept in a set.
            Map<String, Set<Long>> queryParam = new HashMap<>();
            for (DynamicObject entry : entryEntity) {
                String crClass = entry.getString("collaruletype");
                long crId = entry.getLong("collarule.id");
                if (SWCStringUtils.isEmpty(crClass) || crId == 0) {
                    continue;
                }
                Set<Long> crIdSet = queryParam.computeIfAbsent(crClass, item -> new HashSet<>(16));
                crIdSet.add(crId);
            }
            // The result is keyed by (rule type, id), matching the grouping above. The second pass
            // over the rows reads each rule back by that pair.
            Table<String, Long, DynamicObject> crTable = HPDICloudCollaHelper.getInstance()
                    .queryMultiClassObject(queryParam, "id,name,number,enable,status,frfieldrule.id" +
                            ",frfieldrule.enable,frfieldrule.status,frfieldrule.name,frfieldrule.number");
            for (DynamicObject entry : entryEntity) {
                String crClass = entry.getString("collaruletype");
                long crId = entry.getLong("collarule.id");
                if (SWCStringUtils.isEmpty(crClass) || crId == 0) {
                    continue;
                }
                DynamicObject cr = crTable.get(crClass, crId);
                if (cr == null) {
                    continue;
                }
                // The same criteria as the arrangement query below: status "C" and enable "1",
                // compared ignoring case. A failing rule adds a line but does not skip its field
                // rules.
                if (!"C".equalsIgnoreCase(cr.getString("status"))
                        || !"1".equalsIgnoreCase(cr.getString("enable"))) {
                    errorMsg.add(ResManager.loadKDString("\u534f\u4f5c\u4efb\u52a1\u7f16\u6392\uff08{0}\uff09\u6240\u5f15\u7528\u7684\u534f\u4f5c\u89c4\u5219\uff08{1}\uff09\u4e0d\u662f\u5df2\u5ba1\u6838\u4e14\u53ef\u7528\uff0c\u8bf7\u63d0\u4ea4\u5ba1\u6838\u6216\u542f\u7528\u540e\u518d\u8bd5\u3002",
                            "TaskCenterCreateAsyncHelper_8", "swc-hpdi-business", trNumber, cr.getString("number")));
                }
//                开始校验协作字段规则是否可用等
                DynamicObjectCollection crEntry = cr.getDynamicObjectCollection("entryentity");
                if (CollectionUtils.isEmpty(crEntry)) {
                    continue;
                }
                for (DynamicObject crEntryRow : crEntry) {
                    DynamicObjectCollection frEntry = crEntryRow.getDynamicObjectCollection("fieldrulesubentryentity");
                    if (CollectionUtils.isEmpty(frEntry)) {
                        continue;
                    }
                    for (DynamicObject frRow : frEntry) {
                        // A row with no referenced field rule has a null object and is skipped.
                        DynamicObject frObject = frRow.getDynamicObject("frfieldrule");
//                        未引用字段规则时跳过该项
                        if (frObject != null) {
                            String status = frObject.getString("status");
                            String frEnable = frObject.getString("enable");
                            if (!"C".equalsIgnoreCase(status) || !"1".equalsIgnoreCase(frEnable)) {
                                errorMsg.add(ResManager.loadKDString("\u534f\u4f5c\u4efb\u52a1\u7f16\u6392\uff08{0}\uff09\u6240\u5f15\u7528\u7684\u5b57\u6bb5\u89c4\u5219\uff08{1}\uff09\u4e0d\u662f\u5df2\u5ba1\u6838\u4e14\u53ef\u7528\uff0c\u8bf7\u63d0\u4ea4\u5ba1\u6838\u6216\u542f\u7528\u540e\u518d\u8bd5\u3002",
                                        "TaskCenterCreateAsyncHelper_9", "swc-hpdi-business", trNumber, frObject.getString("number")));
                            }
                        }
                    }
                }
            }
            // Throws once, with all collected lines joined by the line separator. If nothing was
            // collected, the method returns normally.
            if (!CollectionUtils.isEmpty(errorMsg)) {
                throw new KDBizException(errorMsg.stream()
                        .collect(Collectors.joining(System.lineSeparator())));
            }
        }

        /**
         * 获取协作任务
         *
         * @param index     标识
         * @param msgEntity 消息实体
         * @param bu        算发薪管理组织
         * @param taskRule  任务编排
         * @return
         */
        private DynamicObject getTask(int index, CoreHRMessageContentEntity msgEntity, DynamicObject bu, DynamicObject taskRule) {
            HPDICollaMsgServiceHelper instance = HPDICollaMsgServiceHelper.getInstance();
            // Looks up the depemp record by id to fill the admin organization and duty work role
            // fields below.
            Map<String, Object> depEmp = instance.getDepemp(msgEntity.getDepempId(), null, null);
            // The helper is bound to the arrangement's own entity name, so generateDynamicObject
            // loads an object of that same type.
            SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper(taskRule.getDataEntityType().getName());
            Map<String, Object> fieldDataMap = new HashMap<>();
            fieldDataMap.put("executeType", "auto");
            fieldDataMap.put("executeSeq", index + 1);
            fieldDataMap.put("flowType", msgEntity.getFlowType());
            fieldDataMap.put("changeTime", msgEntity.getEffectTime());
            fieldDataMap.put("orgTeam", depEmp.get("adminorg_id"));
            fieldDataMap.put("dutyWorkRole", depEmp.get("dutyworkroles_id"));
            fieldDataMap.put("taskArrange", taskRule);
            // Loads the arrangement object whose id is its sourcevid, using the history select
            // properties of the arrangement's type. It is stored alongside the arrangement itself.
            fieldDataMap.put("taskArrangeV", serviceHelper.generateDynamicObject(taskRule.getLong("sourcevid"), SWCHisBaseDataHelper.getSelectProperties(taskRule.getDynamicObjectType().getName())));
            fieldDataMap.put("bu", bu);
            fieldDataMap.put("msgReceiveLog", msgReceiveObject);
            fieldDataMap.put("personId", msgEntity.getPersonId());
            fieldDataMap.put("employeeId", msgEntity.getEmployeeId());
            fieldDataMap.put("depempId", msgEntity.getDepempId());
            fieldDataMap.put("cmpempId", msgEntity.getComempId());
            // The task type is chosen inside generateTaskCenter from the arrangement's entity
            // name.
            DynamicObject task = generateTaskCenter(fieldDataMap);
            return task;
        }

        /**
         * 更新为成功
         *
         * @param msgRecieveLog
         */
        private void success(DynamicObject msgRecieveLog) {
            SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("hpdi_msgreceive");
            // success writes "B" and fail writes "C" to the same status field of the receive
            // record.
            msgRecieveLog.set("taskcreatestatus", "B");
            serviceHelper.update(new DynamicObject[]{msgRecieveLog});
        }

        /**
         * 更新为失败
         *
         * @param msgRecieveLog
         * @param msgs
         */
        private void fail(DynamicObject msgRecieveLog, List<String> msgs) {
            SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("hpdi_msgreceive");
            // With no messages, an empty string is stored as the error text.
            String msg = "";
            if (!CollectionUtils.isEmpty(msgs)) {
                msg = msgs.stream().collect(Collectors.joining(System.lineSeparator()));
            }
            msgRecieveLog.set("taskcreatestatus", "C");
            // Limits the stored text to 255 characters. For example, a 300-character joined
            // message keeps only its first 255 characters.
            if (SWCStringUtils.isNotEmpty(msg)
                    && msg.length() > 255) {
                msg = msg.substring(0, 255);
            }
            msgRecieveLog.set("errormsg", msg);
            serviceHelper.update(new DynamicObject[]{msgRecieveLog});
        }
    }

    /**
     * 所有任务创建完成后，顺序查询并执行第一条线下数据
     * 目前不采用该逻辑
     *
     * @param tasks 已创建的任务
     */
    @Deprecated
    private void executeAfterTaskCreated(List<DynamicObject> tasks, List<CoreHRMessageContentEntity> msgs) {
        boolean lastExeFlag = true;
        for (int i = 0; i < tasks.size(); i++) {
            DynamicObject taskCenter = tasks.get(i);
            CoreHRMessageContentEntity coreHRMessageContentEntity = msgs.get(i);
            DynamicObject taskRule = taskCenter.getDynamicObject("taskrule");
            boolean immediately = taskRule.getBoolean("immediately");
            // 当立刻执行的任务时，直到第一条不满足立刻执行才执行
            if (immediately && lastExeFlag) {
                try {
                    Future<CollaResultEntity<String>> executeTask = TaskCenterExecuteAsyncHelper.getInstance().executeTask(taskCenter, coreHRMessageContentEntity, "auto");
                    CollaResultEntity<String> collaResultEntity = executeTask.get();
                    log.info("[colla]: executeAfterTaskCreated msgEnity={},result = {}", coreHRMessageContentEntity, collaResultEntity);
                    lastExeFlag = collaResultEntity.isSuccess();
                } catch (InterruptedException | ExecutionException e) {
                    if (e instanceof InterruptedException) {
                        Thread.currentThread().interrupt();
                    }
                    log.error("[colla]: executeAfterTaskCreated error.", e);
                    lastExeFlag = false;
                }
            } else {
                // 如果出现不立刻执行的任务，则直接跳出循环
                break;
            }
        }
    }

    /**
     * 创建协作任务
     *
     * @param fieldDataMap 字段数据集合
     * @return
     */
    public DynamicObject generateTaskCenter(Map<String, Object> fieldDataMap) {
        // 根据任务编排类型，获取协作任务类型
        String collaTaskEntityCode = null;
        // If the map is null or has no taskArrange entry, the factory receives a null task type
        // code.
        if (fieldDataMap != null) {
            Object taskArrange = fieldDataMap.get("taskArrange");
            if (taskArrange != null) {
                collaTaskEntityCode = HPDICloudCollaHelper.getInstance().matchCollaTaskNumber(((DynamicObject) taskArrange).
                        getDataEntityType().getName());
            }
        }
        // The service is chosen per task type. It builds the task object from the map keys filled
        // by getTask.
        ICollaTaskService service = CollaTaskServiceFactory.getService(collaTaskEntityCode);
        return service.createCollaTaskFromMap(fieldDataMap);
    }

    /**
     * 存储协作任务集合
     *
     * @param tasks 在生成的协作任务集合
     * @return
     */
    public CollaResultEntity<String> saveTaskManagement(List<DynamicObject> tasks) {
        // Returns a failed result instead of calling the batch save on empty input. call only
        // reaches this method with a non-empty list.
        if (tasks == null || tasks.isEmpty()) {
            return new CollaResultEntity().fail(ResManager.loadKDString("\u6ca1\u6709\u6709\u6548\u7684\u534f\u4f5c\u4efb\u52a1\u8fdb\u884c\u4fdd\u5b58\u3002",
                    "TaskCenterCreateAsyncHelper_7", "swc-hpdi-business", new Object[0]));
        }
        return TaskCenterDataHelper.batchSaveTask(tasks);
    }

    /**
     * 获取组织
     *
     * @param msgRecieveLog
     * @return
     */
    private DynamicObject getMapBU(DynamicObject msgRecieveLog, CoreHRMessageContentEntity msgEntity) {
        String msgSubNo = msgRecieveLog.getString("msgsubno");
        // Only the "hrbu" entry is used. A null or empty map gives null, and a map without that
        // key also yields null.
        Map<String, Object> buMap = BUValueHelper.matchHrBu(msgSubNo, msgEntity);
        log.info("[colla]:getMapBU buMap = {}", buMap);
        if (null != buMap && !buMap.isEmpty()) {
            DynamicObject hrBuDyobj = (DynamicObject) buMap.get("hrbu");
            return hrBuDyobj;
        }
        return null;
    }

    /**
     * 只匹配一个任务编排
     *
     * @param orgMsgReceiveCenterDyobj
     * @return
     */
    private DynamicObject matchTaskRuleDyobj(DynamicObject orgMsgReceiveCenterDyobj, Long buId) {
        // Reads the subscription number from the receive record and delegates to the public
        // overload.
        return matchTaskRuleDyobj(orgMsgReceiveCenterDyobj.getString("msgsubno"), buId);
    }

    /**
     * 对外提供该消息主题下对应的规则，如果不存在，则返回空
     *
     * @param msgSubNo 消息主题
     * @param buId     组织id
     * @return DynamicObject 任务编排
     */
    public DynamicObject matchTaskRuleDyobj(String msgSubNo, Long buId) {
        return matchTaskRuleDyobj(msgSubNo, buId, null);
    }

    /**
     * 对外提供该消息主题下对应的规则，如果不存在，则返回空
     *
     * @param msgSubNo
     * @param buId
     * @param currentTaskArrangeName
     * @return
     */
    public DynamicObject matchTaskRuleDyobj(String msgSubNo, Long buId, String currentTaskArrangeName) {
        // When no entity name is given, the current arrangement entity number from the
        // cloud-collaboration helper is used. The same name serves as the queried entity and as
        // the source of its select properties.
        if (SWCStringUtils.isEmpty(currentTaskArrangeName)) {
            currentTaskArrangeName = HPDICloudCollaHelper.getInstance().getCurrentTaskArrangeNumber();
        }
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper(currentTaskArrangeName);
        // Filters by creating organization and subscription number. The arrangement must also have
        // status "C" and enable "1", and the history-current filter from BaseDataHisHelper is
        // added.
        QFilter qFilter = new QFilter("createorg", QCP.equals, buId);
        qFilter.and(new QFilter("msgsubscriber.msgsubno", QCP.equals, msgSubNo));
        // 任务编排需要可用且已审核
        qFilter.and(new QFilter("status", QCP.equals, "C"));
        qFilter.and(new QFilter("enable", QCP.equals, "1"));
        BaseDataHisHelper.addHisCurrFilter(qFilter);
        // queryOne returns a single arrangement, or null when none matches. In that case call
        // fails via validateTaskRule.
        DynamicObject taskRule = serviceHelper.queryOne(SWCHisBaseDataHelper
                .getSelectProperties(currentTaskArrangeName), new QFilter[]{qFilter});
        return taskRule;
    }
}
