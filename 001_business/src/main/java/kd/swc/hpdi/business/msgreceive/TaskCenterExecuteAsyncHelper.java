/*
 * Runs one collaboration task center on the task center thread pool and reports the outcome as a
 * CollaResultEntity. executeTask captures the caller's RequestContext and submits a callable,
 * which restores that context on the pool thread. It then checks the task rule still exists and
 * builds a request map from subscribed API data, verify bill data, entry rows and sibling task
 * centers. If no entry is runnable, it saves status "D" and returns success without calling the
 * remote service. Otherwise it saves status "C" with an execution date, calls
 * executeCloudCollaTask and fails if any result lacks a true success flag. Exceptions save status
 * "E" with the exception message.
 */
package kd.swc.hpdi.business.msgreceive;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.swc.hpdi.business.basedata.SubApiSettingHelper;
import kd.swc.hpdi.business.cloudcolla.HPDICloudCollaHelper;
import kd.swc.hpdi.common.entity.CollaResultEntity;
import kd.swc.hpdi.common.entity.CoreHRMessageContentEntity;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.threadpool.SWCThreadPoolFactory;

import org.apache.commons.collections4.MapUtils;

/**
 * @program: swc-hpdi-parent
 * @description: 任务中心异步执行帮助类
 */
public class TaskCenterExecuteAsyncHelper {

    private final static Log log = LogFactory.getLog(TaskCenterExecuteAsyncHelper.class);

    /**
     * These four ids are looked up in apiIdNumberMap by getKey, in the order person, employee,
     * cmpemp, depemp, to find which API result list to read.
     */
    public static final Long PERSON_API_ID = 1355771386509054976L;

    public static final Long EMPLOYEE_API_ID = 1355777059179385856L;

    public static final Long CMPEMP_API_ID = 1355822002220487680L;

    public static final Long DEPEMP_API_ID = 1355810811012109312L;

    /**
     * Holder idiom: the singleton is built when getInstance first touches this class, and JVM
     * class initialisation creates it only once.
     */
    private static class Load{
        private static TaskCenterExecuteAsyncHelper msgReceiveCenterReceiveHelper = new TaskCenterExecuteAsyncHelper();
    }


    public static final TaskCenterExecuteAsyncHelper getInstance() {
        return Load.msgReceiveCenterReceiveHelper;
    }


    /**
     * 校验任务执行前，任务编排是否存在。
     * @param taskCenterDyobj
     * @param taskRuleDyobj
     * @return
     */
    private boolean validatePreExecuteTask(DynamicObject taskCenterDyobj,DynamicObject taskRuleDyobj) {
        // A missing rule throws KDBizException with a localized message. The callable's catch
        // turns that into status "E" with this message. When the rule exists, the method returns
        // true.
        String errorMsg = "";
        if(null == taskRuleDyobj){
            errorMsg = ResManager.loadKDString("协作任务编排已被删除。", "TaskCenterExecuteAsyncHelper_0", "swc-hpdi-business");
            throw new KDBizException(errorMsg);
        }

        return true;
    }

    public Future<CollaResultEntity<String>> executeTask(DynamicObject taskCenter, CoreHRMessageContentEntity msgEntity,String taskExecManner) {
        // RequestContext.get() is read on the caller's thread, because pool threads cannot see it.
        // The caller gets the result through the returned Future.
        return SWCThreadPoolFactory.getTaskCenterExecuteThreadPool().submit(new TaskCenterExecuteCallable(RequestContext.get(), taskCenter,msgEntity,taskExecManner));
    }

    private class TaskCenterExecuteCallable implements Callable<CollaResultEntity<String>> {

        private RequestContext context;
        /**
         * Changed in place by saveTaskCenter, so the caller's object ends up holding the new
         * status, date and rule versions.
         */
        private DynamicObject taskCenter;
        private CoreHRMessageContentEntity msgEntity;
        private String taskExecManner;

        public TaskCenterExecuteCallable(RequestContext context, DynamicObject taskCenter, CoreHRMessageContentEntity msgEntity,String taskExecManner) {
            this.context = context;
            this.taskCenter = taskCenter;
            this.msgEntity = msgEntity;
            this.taskExecManner = taskExecManner;
        }

        @Override
        public CollaResultEntity<String> call() {
            //设置上下文，避免线程池环境下可能丢失上下文问题
            RequestContext.copyAndSet(this.context);
            try {
                DynamicObject taskRule = taskCenter.getDynamicObject("taskrule");
                validatePreExecuteTask(taskCenter, taskRule);

                // The parameters are built before any status change, so an exception here saves
                // status "E" without "C" ever being written.
                Map<String, Object> paramMap = getRequestParamMap(taskCenter.getString("orgmsgrecvcenter.msgsubno"));
                // taskCenterEntryData holds only entries not in status "D". When it is empty there
                // is nothing to run, so the task is marked "D" and reported as success.
                if (CollectionUtils.isEmpty((List<Map<String, Object>>) paramMap.get("taskCenterEntryData"))) {
                    saveTaskCenter("D");
                    return new CollaResultEntity<String>().success("");
                }
                // The date is set before saveTaskCenter("C") so both are saved in the same saveOne
                // call.
                taskCenter.set("taskexecutedate", new Date());
                saveTaskCenter("C");
                log.info("[colla] before call rpc service: IHSASService.executeCloudCollaTask");
                Map<Long, Map<String, Object>> result = HPDICloudCollaHelper.getInstance().executeCloudCollaTask(paramMap);
                // A null or empty result is a failure, but no exception occurs, so the saved
                // status stays "C".
                if (result == null || result.isEmpty()) {
                    return new CollaResultEntity<String>().fail("");
                }
                // Collects the distinct success flags, counting a missing flag as false. For
                // example, {1:{success:true}, 2:{}} gives {true, false}, which fails.
                Set<Boolean> resultSet = new HashSet<>(16);
                result.forEach((resultId,resultMsg)->{
                    Object success = resultMsg.get("success");
                    if (success != null) {
                        // A success value that is not a Boolean throws ClassCastException, which
                        // the catch records as status "E".
                        resultSet.add((Boolean)success);
                    } else {
                        resultSet.add(Boolean.FALSE);
                    }
                });

                if (resultSet.contains(Boolean.FALSE)) {
                    return new CollaResultEntity<String>().fail("");
                }
            } catch (Exception ex) {
                log.info("[colla]:hpdi execute task error", ex);
                // An exception thrown by this save escapes call() and surfaces through
                // Future.get().
                saveTaskCenter("E", ex.getMessage());
                return new CollaResultEntity<String>().fail(ex.getMessage());
            }
            return new CollaResultEntity<String>().success("");
        }

        /**
         * This failure path sets only the status and message. It leaves entry rule versions alone
         * and does not start other flows.
         */
        private void saveTaskCenter(String status,String msg){
            String taskCenterEntity = taskCenter.getDataEntityType().getName();
            SWCDataServiceHelper taskCenterOrm = new SWCDataServiceHelper(taskCenterEntity);
            taskCenter.set("taskexecutestatus",status);
            taskCenter.set("executefailmsg",msg);
            taskCenterOrm.saveOne(taskCenter);
        }

        /**
         * This path is used for statuses "C" and "D". It clears the failure message, updates entry
         * rule versions, saves, and then starts the other flows for this task center.
         */
        private void saveTaskCenter(String status){
            String taskCenterEntity = taskCenter.getDataEntityType().getName();
            SWCDataServiceHelper taskCenterOrm = new SWCDataServiceHelper(taskCenterEntity);
            taskCenter.set("taskexecutestatus",status);
            taskCenter.set("executefailmsg",null);

            // 更新分录的协作规则版本

            DynamicObjectCollection taskCenterEntry = taskCenter.getDynamicObjectCollection("entryentity");

            for (DynamicObject dynamicObject : taskCenterEntry) {
                String executeStatus = dynamicObject.getString("taskexecutestatusent");
                boolean isManualVerify = dynamicObject.getBoolean("ismanualverify");
                // Only entries that are not manual-verify and not in status "D" take the rule's
                // sourcevid as collarulev. For example, given (auto, C), (manual, C) and (auto,
                // D), only the first entry changes.
                if (!isManualVerify) {
                    if (!"D".equalsIgnoreCase(executeStatus)) {
                        dynamicObject.set("collarulev", dynamicObject.getLong("collarule.sourcevid"));
                    }
                }
            }

            taskCenterOrm.saveOne(taskCenter);

            // 执行其他任务执行流程。

            HPDICollaMsgServiceHelper.getInstance().executeOtherFlowInTasks(new DynamicObject[]{taskCenter});

        }


        /**
         * 通过msgSubNo组装调用协作任务的请求参数
         * @param msgSubNo
         * @return 请求参数
         */
        private Map<String, Object> getRequestParamMap(String msgSubNo) {
            // The subscription settings for msgSubNo drive the API calls. They also supply
            // apiIdNumberMap, which maps API ids to the names that key the result lists.
            Map<String, Object> paramMapByMsgSubNo = SubApiSettingHelper.getInstance().getParamMapByMsgSubNo(msgSubNo);
            HPDICollaMsgServiceHelper collaMsgServiceHelper = HPDICollaMsgServiceHelper.getInstance();
            // 获取接口的数据
            Map<String, List<Map<String, Object>>> apiResultData = collaMsgServiceHelper.getSubMsgApiData(msgSubNo, msgEntity,paramMapByMsgSubNo);

            // 接口数据中获取出各个接口类型的接口ID的Map
            Map<Long,String> apiIdNumberMap = (Map<Long,String>)paramMapByMsgSubNo.get("apiIdNumberMap");

            // 处理过接口返回结果
            Map<String, Object> convertedApiResultData = collaMsgServiceHelper.apiResultProcessing(collaMsgServiceHelper.convertResultData(apiResultData, paramMapByMsgSubNo), msgEntity,apiIdNumberMap);

            // The verify bill data is looked up by this task center's id and passed through
            // unchanged as "verifyBillData".
            Map<String,Object> verifyBillData = CollaMsgVerifyBillHelper.getInstance().getAllVerifyBillDataForTaskExecute(taskCenter.getLong("id"));

            Map<String, Object> paramMap = new HashMap<>(16);

            long tcId = taskCenter.getLong("id");

            String tcClass = taskCenter.getDataEntityType().getName();

            paramMap.put("taskCenterId", tcId);
            paramMap.put("taskCenterClass", tcClass);
            paramMap.put("orgId", taskCenter.getLong("org.id"));
            paramMap.put("orgNumber", taskCenter.getString("org.number"));
            paramMap.put("apiResult", apiResultData);
            paramMap.put("apiIdNumberMap", apiIdNumberMap);
            // The key is worked out from the raw API results, not from the converted ones.
            paramMap.put("key",getKey(apiResultData,apiIdNumberMap));
            paramMap.put("convertedApiResult", convertedApiResultData);
            // The call() method tests this entry for emptiness to decide whether to skip the
            // remote call.
            paramMap.put("taskCenterEntryData", getTaskCenterEntryDatas());

            paramMap.put("taskExecManner",taskExecManner);

            paramMap.put("isInbound",msgEntity.getInbound());
            paramMap.put("flowType",msgEntity.getFlowType());
            paramMap.put("effectTime",msgEntity.getEffectTime());
            paramMap.put("verifyBillData",verifyBillData);
            //消息体信息
            paramMap.put("msgEntity",msgEntity.toMap());

            long msgCenterId = taskCenter.getLong("orgmsgrecvcenter.id");
            paramMap.put("orgMsgRecvCenterId",msgCenterId);

            // Holds every task center of the same class for the same message center, this one
            // included, grouped by flow type as built by TaskCenterDataHelper.
            paramMap.put("batchTaskCenterData", new TaskCenterDataHelper(tcClass).queryAllTaskCenterByMsgId(tcClass, msgCenterId));

            return  paramMap;
        }

        private Map<Long, Integer> getManualVerifyIds(DynamicObject taskRule) {
            if (taskRule == null) {
                return Collections.emptyMap();
            }
            DynamicObjectCollection entryEntity = taskRule.getDynamicObjectCollection("entryentity");
            if (CollectionUtils.isEmpty(entryEntity)) {
                return Collections.emptyMap();
            }
            // Maps each payrollactg.id to 1 for manual-verify or 0 otherwise. On a duplicate id,
            // the first entry wins.
            Map<Long, Integer> result = entryEntity.stream().collect(Collectors.toMap((item)->item.getLong("payrollactg.id"),(item)-> {
                return item.getBoolean("ismanualverify") ? 1 : 0;
            },(f,s)->f));
            return result;
        }

        //获取key值顺序：
        // 1.人员主索引 2.人员boid 3.员工boid 4.cmpemp boid 5.depemp boid 6.默认null
        private String getKey(Map<String, List<Map<String, Object>>> apiResultData,Map<Long,String> apiIdNumberMap){

            // Each id resolves to a result name through apiIdNumberMap, and an unmapped id looks
            // up "". Only the first row of the first non-empty list is used.
            if (CollectionUtils.isEmpty(apiResultData) || CollectionUtils.isEmpty(apiIdNumberMap) ){
                return null;
            }

            List<Map<String, Object>> person = MapUtils.getObject(apiResultData,MapUtils.getObject(apiIdNumberMap,PERSON_API_ID,""), Collections.emptyList());
            if(!CollectionUtils.isEmpty(person)){
                Map<String, Object> firstPerson = person.get(0);
                Long personIndexId = MapUtils.getLong(firstPerson, "personindexid");
                // A null or 0 personindexid falls back to that row's boid. For example,
                // personindexid 0 with boid 42 gives "42".
                if (personIndexId == null || personIndexId == 0L) {
                    return String.valueOf(person.get(0).get("boid"));
                }
                return String.valueOf(personIndexId);
            }

            List<Map<String, Object>> employee = MapUtils.getObject(apiResultData,MapUtils.getObject(apiIdNumberMap,EMPLOYEE_API_ID,""), Collections.emptyList());
            if(!CollectionUtils.isEmpty(employee)){
                // String.valueOf turns a missing boid into the text "null", not a null key.
                return String.valueOf(employee.get(0).get("boid"));
            }

            List<Map<String, Object>> cmpemp = MapUtils.getObject(apiResultData,MapUtils.getObject(apiIdNumberMap,CMPEMP_API_ID,""), Collections.emptyList());
            if(!CollectionUtils.isEmpty(cmpemp)){
                return String.valueOf(cmpemp.get(0).get("boid"));
            }

            List<Map<String, Object>> depemp = MapUtils.getObject(apiResultData,MapUtils.getObject(apiIdNumberMap,DEPEMP_API_ID,""), Collections.emptyList());
            if(!CollectionUtils.isEmpty(depemp)){
                return String.valueOf(depemp.get(0).get("boid"));
            }

            return null;
        }


        private List<Map<String, Object>> getTaskCenterEntryDatas() {
            DynamicObjectCollection dynamicObjectCollection = taskCenter.getDynamicObjectCollection("entryentity");
            // Entries in status "D" are dropped. stopAfterFail is included here but not in
            // TaskCenterDataHelper's flattened entry maps.
            List<Map<String, Object>> entryData = dynamicObjectCollection.stream().filter((item) -> {
                return !"D".equals(item.getString("taskexecutestatusent"));
            }).map((data) -> {
                Map<String, Object> temp = new HashMap<>(16);
                temp.put("payRollActGrpId", data.getLong("collarule.id"));
                temp.put("payRollActGrpClass", data.getString("collaruleclass"));
                temp.put("payRollActGrpVid", data.getLong("collarulev.id"));
                temp.put("centerEntId", data.getLong("id"));
                temp.put("stopAfterFail", data.getBoolean("stopexecafterfail"));
                temp.put("isManualVerify", data.getBoolean("ismanualverify"));
                return temp;
            }).collect(Collectors.toList());
            return entryData;
        }
    }
}
