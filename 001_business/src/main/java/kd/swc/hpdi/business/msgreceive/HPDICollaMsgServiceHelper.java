/*
 * Receives HR messages and drives the collaboration work that follows from them. consumerSaveMsg
 * stores each incoming message under a distributed lock keyed on its number, business type, action
 * and app, and marks repeats. It then runs an after-save extension point and asks the task center
 * to create tasks. Later stages parse a stored record into content entities through an after-parse
 * extension, call the configured APIs for each entity, reshape their results, and evaluate
 * collaboration and task rules through the rule engine. The handle status of all tasks under one
 * receive record is reported back to the HR message center, and flow type 1 tasks are re-executed
 * once the flow type 2 tasks of their record reach D. The class is a singleton with no mutable
 * state; the only shared field is an unmodifiable set of retry statuses.
 */
package kd.swc.hpdi.business.msgreceive;

import java.io.IOException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;

import kd.bos.SessionIdUtils;
import kd.bos.context.RequestContext;
import kd.bos.context.RequestContextThreadBinder;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.trace.util.TraceIdUtil;
import kd.hr.hbp.business.service.diff.HRPlugInProxyFactory;
import kd.hr.hbp.business.service.diff.HRPluginProxy;
import kd.hr.hbp.common.model.ruleengine.PolicyResult;
import kd.hr.hbp.common.model.ruleengine.RuleEngineResponseUtils;
import kd.hr.hbp.common.model.ruleengine.RuleResult;
import kd.hr.hbp.common.model.ruleengine.SceneResult;
import kd.hr.hbp.common.mservice.HRMServiceResult;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.sdk.swc.hpdi.business.msgreceive.ICollaMsgReceiveExtService;
import kd.sdk.swc.hpdi.common.events.msgreceive.AfterParseMsgContentEvent;
import kd.sdk.swc.hpdi.common.events.msgreceive.AfterSaveReceiveMsgEvent;
import kd.swc.hpdi.business.basedata.SubApiSettingHelper;
import kd.swc.hpdi.business.cloudcolla.HPDICloudCollaHelper;
import kd.swc.hpdi.business.factory.DataTransformServiceFactory;
import kd.swc.hpdi.business.factory.ReceiveMsgParseServiceFactory;
import kd.swc.hpdi.business.helper.DefaultCollaMsgReceiveExtServiceImpl;
import kd.swc.hpdi.business.service.IApiResultHandler;
import kd.swc.hpdi.business.service.IDataConvertService;
import kd.swc.hpdi.business.service.IReceiveMsgParseService;
import kd.swc.hpdi.business.service.JobLevelApiResultHandler;
import kd.swc.hpdi.business.service.LaborRelRecordApiResultHandler;
import kd.swc.hpdi.business.service.PerEduExpApiResultHandler;
import kd.swc.hpdi.common.constants.PayRollActGrpConstants;
import kd.swc.hpdi.common.entity.CoreHRMessageContentEntity;
import kd.swc.hpdi.common.entity.HPDIMsResultEntity;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCHisBaseDataHelper;
import kd.swc.hsbp.common.constants.VerifyBillConstants;
import kd.swc.hsbp.common.util.ReflectUtils;
import kd.swc.hsbp.common.util.SWCJSONUtils;
import kd.swc.hsbp.common.util.SWCMServiceUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

import org.apache.commons.collections4.MapUtils;

/**
 * 消息中心协作Servicehelper
 */
public class HPDICollaMsgServiceHelper {

    private static final Log LOGGER = LogFactory.getLog(HPDICollaMsgServiceHelper.class);

    /**
     * Joins the four parts of the lock key in consumerSaveMsg. For example, number X, type 10,
     * action 20 and app 30 give X#10#20#30.
     */
    private static final Character SEPARATOR = '#';

    /**
     * Task execution statuses that executeOtherFlowInTasks accepts when it picks flow type 1 tasks
     * to run again. The set is wrapped as unmodifiable, so the shared static set cannot be changed
     * at runtime.
     */
    private static final Set<String> RETRY_STATUS_SET;
    static {
        Set<String> tempSet = new HashSet<>();
        tempSet.add("B");
        tempSet.add("E");
        tempSet.add("F");
        RETRY_STATUS_SET = Collections.unmodifiableSet(tempSet);
    }

    /**
     * Private, so callers get the single instance through getInstance.
     */
    private HPDICollaMsgServiceHelper() {

    }

    /**
     * Holder class. The instance is created when Load is first touched, which is the first
     * getInstance call, and class initialization makes that creation happen once even when threads
     * race.
     */
    private static class Load {
        private static final HPDICollaMsgServiceHelper INSTANCE = new HPDICollaMsgServiceHelper();
    }

    /**
     * 获取本类的单例实例
     * @return 本类的实例
     */
    public static HPDICollaMsgServiceHelper getInstance() {
        return Load.INSTANCE;
    }

    /**
     * 保存人事消息
     * 
     * @param msg
     *            消息结构化实体
     * @return 返回结果实体
     */
    public HRMServiceResult consumerSaveMsg(DynamicObject msg) {
        // Holds the saved record so that the second try block, outside the lock, can create tasks
        // from it or write an error back to it.
        DynamicObject temp = null;
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("hpdi_msgreceive");
        // Read after the locked section. Only a record that was not a duplicate goes on to task
        // creation.
        boolean exists = false;
        try {
            String number = msg.getString("number");
            // Business type, action and app may arrive either as loaded DynamicObjects or as bare
            // ids, and each is reduced to an id. Any other shape leaves the id null, or an empty
            // string for the app, and that value then goes into both the lock key and the query
            // filters.
            Object tempMsgBusinessType = msg.get("msgbusinesstype");
            Long msgBusinessTypeId = null;
            if (tempMsgBusinessType instanceof DynamicObject) {
                msgBusinessTypeId = ((DynamicObject)tempMsgBusinessType).getLong("id");
            }
            else if (tempMsgBusinessType instanceof Long) {
                msgBusinessTypeId = (Long)tempMsgBusinessType;
            }
            Object tempMsgAction = msg.get("msgaction");
            Long msgAction = null;
            if (tempMsgAction instanceof DynamicObject) {
                msgAction = ((DynamicObject)tempMsgAction).getLong("id");
            }
            else if (tempMsgAction instanceof Long) {
                msgAction = (Long)tempMsgAction;
            }
            Object tempMsgApp = msg.get("msgapp");
            String msgAppId = "";
            if (tempMsgApp instanceof DynamicObject) {
                msgAppId = ((DynamicObject)tempMsgApp).getString("id");
            }
            else if (tempMsgApp instanceof String) {
                msgAppId = (String)tempMsgApp;
            }
            // All four identity fields go into the key, so concurrent deliveries of the same
            // message wait for each other while different messages do not block each other.
            String key = new StringBuilder(number).append(SEPARATOR).append(msgBusinessTypeId).append(SEPARATOR)
                .append(msgAction).append(SEPARATOR).append(msgAppId).toString();
            DLock lock = DLock.create("consumerSaveMsg_" + key);
            try {
                // Waits up to 10 seconds for the lock. If it is still held after that, the key is
                // force-released and the lock is then taken with a blocking call.
                if (!lock.tryLock(10000L)) {
                    DLock.forceUnlock(new String[] {"consumerSaveMsg_" + key});
                    lock.lock();
                }
                LOGGER.info("[colla]:recieve hrmp message ,msg: {}", SWCJSONUtils.toString(msg));
                // A fresh empty hpdi_msgreceive record receives a copy of the message's fields, so
                // the row that is saved is a new entity rather than msg itself.
                DynamicObject dyobj = serviceHelper.generateEmptyDynamicObject();
                QFilter numberFilter = new QFilter("number", "=", number);
                QFilter msgBusinessTypeFilter = new QFilter("msgbusinesstype.id", "=", msgBusinessTypeId);
                QFilter msgActionFilter = new QFilter("msgaction.id", "=", msgAction);
                QFilter msgAppFilter = new QFilter("msgapp.id", "=", msgAppId);
                HRDynamicObjectUtils.copy(msg, dyobj);
                // The existence check and the save both run while the lock is held. A second
                // delivery with the same key that gets the lock afterwards therefore finds the
                // first row.
                exists = serviceHelper.isExists(
                    new QFilter[] {numberFilter, msgBusinessTypeFilter, msgActionFilter, msgAppFilter});
                // A duplicate is still saved as its own row, with status B and a description
                // saying its task creation step was skipped. A new record gets status A. Both get
                // the current time as their receive date.
                if (exists) {
                    dyobj.set("msgreceivedate", new Date());
                    dyobj.set("taskcreatestatus", "B");
                    dyobj.set("description", ResManager.loadKDString("已存在所属应用、所属业务类型、业务操作以及编码完全相同的业务事件日志，此业务事件日志的协作任务创建步骤已跳过。",
                        "HPDICollaMsgServiceHelper_0", "swc-hpdi-business", new Object[0]));
                } else {
                    dyobj.set("msgreceivedate", new Date());
                    dyobj.set("taskcreatestatus", "A");
                }
                temp = (DynamicObject) serviceHelper.saveOne(dyobj);
            }
            finally {
                // Unlocking and closing in finally keeps an exception during the save from leaving
                // the key locked.
                lock.unlock();
                lock.close();
            }
        }
        catch (Exception ex) {
            LOGGER.error(ex);
            return HRMServiceResult.fail(ex.getMessage());
        }
        try {
            // Tasks are created only for a record that is not a duplicate and only when the
            // after-save extension lets processing continue. A fresh request context is bound to
            // the thread before creation starts.
            if (!exists && invokeAfterSaveReceiveMsgExt(temp)) {
                createRequestContext();
                TaskCenterCreateAsyncHelper.getInstance().createTaskByMsg(temp);
            }
        }
        catch (Exception ex) {
            temp.set("taskcreatestatus", "C");
            String message = ex.getMessage();
            if (message != null && message.length() > 250) {
                message = message.substring(0, 250);
            }
            temp.set("errormsg", message);
            serviceHelper.saveOne(temp);
        }
        return HRMServiceResult.success();
    }

    /**
     * 调用第三方扩展点
     * 
     * @param object
     *            保存后的业务事件记录实体
     * @return true 继续执行，false 终止执行
     */
    public boolean invokeAfterSaveReceiveMsgExt(DynamicObject object) {
        // With no record there is nothing to announce, so processing continues.
        if (object == null) {
            return true;
        }
        AfterSaveReceiveMsgEvent event = new AfterSaveReceiveMsgEvent();
        event.setMsgReceiveId(object.getLong("id"));
        // The event goes to the service that the proxy supplies, which is built over the default
        // implementation and the afterSaveReceiveMsg extension key. Whatever that service sets as
        // the event result is returned as the continue flag.
        HRPluginProxy<ICollaMsgReceiveExtService> proxy =
            HRPlugInProxyFactory.create(new DefaultCollaMsgReceiveExtServiceImpl(), ICollaMsgReceiveExtService.class,
                "kd.sdk.swc.hpdi.business.msgreceive.IHPDICollaMsgReceiveExtService#afterSaveReceiveMsg", null);
        proxy.callReplaceIfPresent(service -> {
            service.afterSaveReceiveMsg(event);
            return null;
        });
        return event.getResult();
    }

    /**
     * Copies tenant, account, trace id, user agent, client, org and language from the current
     * context into a new one. It then sets user id 1 and a new global session id and binds the new
     * context to the thread, so the task creation that follows runs under it.
     */
    private void createRequestContext() {
        RequestContext lastRc = RequestContext.get();
        String tenantId = lastRc.getTenantId();
        String accountId = lastRc.getAccountId();
        String userId = "1";
        String traceId = TraceIdUtil.getCurrentTraceIdString();
        String userAgent = lastRc.getUserAgent();
        String client = lastRc.getClient();
        long orgId = lastRc.getOrgId();
        Lang lang = lastRc.getLang();
        RequestContext rc = RequestContext.create(true);
        rc.setUserAgent(userAgent);
        rc.setClient(client);
        rc.setTraceId(traceId);
        rc.setTenantId(tenantId);
        // The tenant code is filled from the tenant id.
        rc.setTenantCode(tenantId);
        rc.setAccountId(accountId);
        rc.setUserId(userId);
        rc.setOrgId(orgId);
        rc.setLang(lang);
        // The new context gets its own session id instead of reusing the caller's.
        rc.setGlobalSessionId(SessionIdUtils.newSessionId());
        RequestContextThreadBinder.bind(rc);
    }

    /**
     * 根据消息号获取配置的API信息
     * 
     * @param msgSubNo
     *            消息编号
     * @return List
     */
    public List<Map<String, Object>> getAPIInfoByMsgSubNo(String msgSubNo) {

        // Remote call to the hrcs IHRCSMsgService. The untyped reply is cast to a list of maps
        // without any check.
        return (List<Map<String, Object>>) SWCMServiceUtils.invokeHRMPService("hrcs",
            "IHRCSMsgService", "getAPIInfoByMsgSubNo", new Object[] {msgSubNo});
    }

    /**
     * 根据消息号获取配置的API信息
     * 
     * @param msgSubNo
     *            消息编号
     * @return List
     */
    public List<Map<String, Object>> getSubApiSettingByMsgSubNo(String msgSubNo) {
        // Reads the API settings through the local sub-API setting helper. getSubMsgApiData uses
        // this method, not getAPIInfoByMsgSubNo.
        return SubApiSettingHelper.getInstance().getSubApiSettingApiInfos(msgSubNo);
    }

    /**
     * 回写人事云消息消费状态
     *
     * @param msg
     *            错误消息
     * @param taskCenter
     *            触发回写的协作任务
     */
    public void callBackHrmpMsgCenter(DynamicObject taskCenter, String msg) {
        // The task's orgmsgrecvcenter points at its receive record. The message center id and sub
        // number for the callback are read from that record.
        Long msgRecvLogId = taskCenter.getLong("orgmsgrecvcenter.id");
        SWCDataServiceHelper msgRecvCenterOrm = new SWCDataServiceHelper("hpdi_msgreceive");
        DynamicObject msgRecvCenter =
            msgRecvCenterOrm.queryOne("id,msgcenterbo,msgbusinesstype,msgsubno", msgRecvLogId);
        long msgCenterId = msgRecvCenter.getLong("msgcenterbo.id");
        String msgSubNo = msgRecvCenter.getString("msgsubno");
        SWCDataServiceHelper taskCenterOrm = new SWCDataServiceHelper("hpdi_taskcenter");
        // The reported status depends on all tasks under the same receive record, not only on
        // taskCenter.
        DynamicObject[] taskCenters =
            taskCenterOrm.query("taskexecutestatus", new QFilter[] {new QFilter("orgmsgrecvcenter.id", "=", msgRecvLogId)});
        // If the record has no tasks, nothing is reported.
        if (taskCenters == null || taskCenters.length == 0) {
            return;
        }
        // Status mapping: 1 when every task is in D, 3 when no task is in D, and 2 for a mix. For
        // example, 3 tasks with 2 in D give successCount 2, failureCount 1 and status 2.
        String status = "2";
        int successCount = 0;
        int failureCount = 0;
        for (int i = 0; i < taskCenters.length; i++) {
            DynamicObject data = taskCenters[i];
            String tempStatus = data.getString("taskexecutestatus");
            if ("D".equals(tempStatus)) {
                successCount++;
            } else {
                failureCount++;
            }
        }
        int length = taskCenters.length;
        if (successCount == length) {
            status = "1";
        }
        // successCount plus failureCount always equals length, and length is at least 1 here, so
        // exactly one of the three cases holds.
        if (failureCount > 0 && failureCount < length) {
            status = "2";
        }
        if (failureCount == length) {
            status = "3";
        }
        callBackHrmpMsgCenter(status, msg, msgCenterId, msgSubNo);
    }

    /**
     * 回写人事云消息消费状态
     *
     * @param status
     *            预置消费状态
     * @param msg
     *            错误消息
     * @param msgCenterId
     *            消息中心表数据ID
     * @param msgSubNo
     *            消息编号
     */
    public void callBackHrmpMsgCenter(String status, String msg, Long msgCenterId, String msgSubNo) {
        LOGGER.info("[colla] callBackHrmpMsgCenter msg = {} ,msgCenterId = {},msgSubNo = {}", msg, msgCenterId, msgSubNo);
        // Without a positive message center id or a sub number there is nothing to call back.
        if (msgCenterId == null || msgCenterId <= 0L) {
            return;
        }
        if (SWCStringUtils.isEmpty(msgSubNo)) {
            return;
        }
        // The message is limited to its first 255 characters.
        if (msg.length() > 255) {
            msg = msg.substring(0,255);
        }
        try {
            // The payload for updateConsumeMsgInfo carries the center id, the sub number and the
            // handle status.
            Map<String, Object> resultData = new HashMap<>(5);
            resultData.put("msgCenterId", msgCenterId);
            resultData.put("msgSubNo", msgSubNo);
            resultData.put("handleStatus", status);
            LOGGER.info("[colla]: callback hrmp service ,msgCenterId = {},msgSubNo = {}, handleStatus = {}", msgCenterId, msgSubNo, msg);
            SWCMServiceUtils.invokeHRMPService("hrcs", "IHRCSMsgService",
                "updateConsumeMsgInfo", new Object[] {resultData});
        } catch (Exception e) {
            LOGGER.error("[colla]: callback hrmp service IHRCSMsgService.updateConsumeMsgInfo error.", e);
        }
    }

    /**
     * 获取需要请求的API，并返回请求结果
     * 
     * @param msgSubNo
     *            消息编号
     * @param msgEntity
     *            解析消息实体
     * @param paramMapByMsgSubNo
     *            需要封装的参数
     * @return Map key是API编码，value是执行结果对象
     */
    public Map<String, List<Map<String, Object>>> getSubMsgApiData(String msgSubNo,
        CoreHRMessageContentEntity msgEntity, Map<String, Object> paramMapByMsgSubNo) {
        // Entries are added per API number, and only when that API returned rows.
        Map<String, List<Map<String, Object>>> apiDataCombo = new ConcurrentHashMap<>(16);
        // Without a sub number or a parameter map, an empty map comes back and no API is called.
        if (SWCStringUtils.isEmpty(msgSubNo) || CollectionUtils.isEmpty(paramMapByMsgSubNo)) {
            return apiDataCombo;
        }
        List<Map<String, Object>> apiInfos =
            HPDICollaMsgServiceHelper.getInstance().getSubApiSettingByMsgSubNo(msgSubNo);
        // apiData maps each API number to that API's own parameter block, such as inputParam.
        Map<String, Object> apiDatas = (Map<String, Object>) paramMapByMsgSubNo.get("apiData");
        if (null == apiInfos) {
            return apiDataCombo;
        }
        // APIs run one after another on a sequential stream, in the order the settings list them.
        // An API that returns null or no rows leaves no key in the result.
        apiInfos.stream().forEach(apiInfo -> {
            LOGGER.info("[colla]: begin to request Api {}, msgEntity = {}", apiInfo.get("number"), msgEntity);
            Map<String, Object> paramDatas = (Map<String, Object>) apiDatas.get((String)apiInfo.get("number"));
            List<Map<String, Object>> resultMapList =
                HPDICollaMsgServiceHelper.getInstance().executeApiByApiInfo(msgEntity, apiInfo, paramDatas);
            if (null != resultMapList && !resultMapList.isEmpty()) {
                String apiNumber = String.valueOf(apiInfo.get("number"));
                LOGGER.info("[colla]:get api data success, apiNumber = {}", apiNumber);
                apiDataCombo.put(apiNumber, resultMapList);
            }
        });
        return apiDataCombo;
    }

    /**
     * 根据api信息调用接口
     * 
     * @param msgEntity
     *            消息实体
     * @param apiInfo
     *            配置的api信息
     * @param paramDatas
     * @return API请求结果
     */
    public List<Map<String, Object>> executeApiByApiInfo(CoreHRMessageContentEntity msgEntity,
        Map<String, Object> apiInfo, Map<String, Object> paramDatas) {
        // An API with no parameter block gets no call and returns null, which getSubMsgApiData
        // treats as no data.
        if (CollectionUtils.isEmpty(paramDatas)) {
            return null;
        }
        String apiType = (String)apiInfo.get("apitype");
        Map<String, Object> inputParam = (Map<String, Object>) paramDatas.get("inputParam");
        // apitype 1 goes through the common-person query, which is built from a filter instead of
        // positional arguments.
        if ("1".equals(apiType)) {
            return getCommonPersonAPIData(apiInfo, msgEntity, paramDatas);
        }
        try {
            // The positional arguments come from the inputparam JSON in the API settings and are
            // filled from msgEntity or from defaults.
            Object[] params = getParams(apiInfo, msgEntity, inputParam);
            LOGGER.info("[colla] invokeBizService,params={}", SWCJSONUtils.toString(params));
            Object result = getInvokedBizService(apiInfo, params);
            // The raw service reply is turned into the list of row maps that is returned.
            List<Map<String, Object>> resultMapList = HPDIMsResultEntity.build(result).getResultEntity();
            return resultMapList;
        } catch (Exception e) {
            LOGGER.info("[colla] request api:{}.{} error.", apiInfo.get("service"), apiInfo.get("method"), e);
            throw new KDBizException(e, new ErrorCode("", apiInfo.get("service") + (String)apiInfo.get("method") + e.getMessage()));
        }
    }

    /**
     * 判断调用服务类型，实例化服务类
     * 
     * @param apiInfo
     *            api配置
     * @param params
     *            方法参数
     * @return
     */
    private Object getInvokedBizService(Map<String, Object> apiInfo, Object[] params) {
        // A missing ISV id falls back to kingdee, and kingdee services go through
        // SWCMServiceUtils.invokeBizService. Other ISVs are dispatched under an app id of the form
        // isv.cloud.app; for example, ISV x, cloud HR and app Pay give x.hr.pay.
        String isvId = (String)apiInfo.get("isvid");
        if (SWCStringUtils.isEmpty(isvId)) {
            isvId = "kingdee";
        }
        // String.valueOf turns a missing value into the text null instead of throwing.
        String cloudId = String.valueOf(apiInfo.get("bizcloud")).toLowerCase();
        String appId = String.valueOf(apiInfo.get("bizapp")).toLowerCase();
        String serviceName = String.valueOf(apiInfo.get("service"));
        String methodName = String.valueOf(apiInfo.get("method"));
        if ("kingdee".equalsIgnoreCase(isvId)) {
            return SWCMServiceUtils.invokeBizService(cloudId, appId, serviceName, methodName, params);
        }
        return DispatchServiceHelper.invokeService(String.format(Locale.ROOT, "%s.%s.%s", isvId, cloudId, appId), appId,
            serviceName, methodName, params);
    }

    /**
     * 转换结果
     * 
     * @param resultMapList
     * @param apiParamMap
     * @return
     */
    public <T> Map<String, Object> convertResultData(Map<String, T> resultMapList, Map<String, Object> apiParamMap) {
        Map<String, Object> result = new HashMap<>(16);
        // An empty or null result map gives an immutable empty map.
        if (CollectionUtils.isEmpty(resultMapList)) {
            return Collections.emptyMap();
        }
        Map<String, Object> apiDataMap = (Map<String, Object>) apiParamMap.get("apiData");
        // Without per-API parameters, the input map is returned as it is, only cast, not copied.
        if (CollectionUtils.isEmpty(apiDataMap)) {
            return (Map<String, Object>) resultMapList;
        }
        // For each API number that has rows: if its parameters set isConvertObject to true, the
        // rows become entities of targetObject through outputParam; otherwise the rows stay maps
        // and are converted through outputParam. APIs with no rows are left out of the result.
        resultMapList.forEach((apiNumber, apiDatas) -> {
            List<Map<String, Object>> tempApiData = (List<Map<String, Object>>)apiDatas;
            if (CollectionUtils.isEmpty(tempApiData)) {
                return;
            }
            Map<String, Object> singleApiParamMap =
                    (Map<String, Object>) apiDataMap.get(apiNumber);
            Map<String, Object> outputParam = null;
            if (!CollectionUtils.isEmpty(singleApiParamMap)) {
                outputParam = (Map<String, Object>)singleApiParamMap.get("outputParam");
            }
            // An absent or false isConvertObject selects the map path.
            Boolean isConvertObject =
                    singleApiParamMap == null ? null : (Boolean) singleApiParamMap.get("isConvertObject");
            if (isConvertObject != null && isConvertObject) {
                String targetObject = (String) singleApiParamMap.get("targetObject");
                List<DynamicObject> datas =
                        mapSingleApiResultToObject(tempApiData, outputParam, targetObject);
                result.put(apiNumber, datas);
            } else {
                List<Map<String, Object>> datas = convertSingleApiResult(tempApiData, outputParam);
                result.put(apiNumber, datas);
            }
        });
        return result;
    }

    /**
     * Builds one empty targetObjectName entity per API row and copies fields according to
     * outputParam. Each outputParam entry maps an API field key to a config whose mapFieldKey
     * names the target property. A missing input list, mapping or target name gives an empty list.
     */
    private List<DynamicObject> mapSingleApiResultToObject(List<Map<String, Object>> apiDatas,
            Map<String, Object> outputParam, String targetObjectName) {
        List<DynamicObject> result = new ArrayList<>(10);
        if (CollectionUtils.isEmpty(apiDatas) || CollectionUtils.isEmpty(outputParam)
        || SWCStringUtils.isEmpty(targetObjectName)) {
            LOGGER.info("[colla]: mapSingleApiResultToObject data [{}] is null.map data fail.",targetObjectName);
            return result;
        }
        SWCDataServiceHelper targetOrm = new SWCDataServiceHelper(targetObjectName);
        for (Map<String, Object>  apiData : apiDatas) {
            DynamicObject targetObject = targetOrm.generateEmptyDynamicObject();
            DynamicObjectType dyobjType = targetObject.getDynamicObjectType();
            DataEntityPropertyCollection properties = targetObject.getDataEntityType().getProperties();
            for (Map.Entry<String, Object> fieldMapEntry : outputParam.entrySet()) {
                String fieldKey = fieldMapEntry.getKey();
                Map<String, String> fieldValueMap = (Map<String, String>) fieldMapEntry.getValue();
                String mapFieldKey = fieldValueMap.get("mapFieldKey");
                Object fieldVal = apiData.get(fieldKey);
                //空值不做处理
                if (null == fieldVal) {
                    continue;
                }
                // Mappings to properties that the target entity does not have are ignored instead
                // of failing.
                if (!properties.containsKey(mapFieldKey)) {
                    continue;
                }
                DynamicProperty dynamicProp = dyobjType.getProperty(mapFieldKey);
                // A basedata property receives a stub object of the referenced entity that carries
                // only the id. For example, the value 42 becomes an empty object of the base
                // entity with id 42. A Long 0 clears the reference to null instead.
                if (dynamicProp instanceof BasedataProp) {
                    if (fieldVal instanceof Long && (Long)fieldVal == 0L) {
                        targetObject.set(mapFieldKey, null);
                        continue;
                    }
                    String baseDataEntityId = ((BasedataProp)dynamicProp).getBaseEntityId();
                    SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper(baseDataEntityId);
                    DynamicObject emptyDyobj = serviceHelper.generateEmptyDynamicObject();
                    emptyDyobj.set("id", fieldVal);
                    targetObject.set(mapFieldKey, emptyDyobj);
                } else {
                    targetObject.set(mapFieldKey, fieldVal);
                }
            }
            // Each row produces one entity, even if none of its fields were copied.
            result.add(targetObject);
        }
        return result;
    }

    /**
     * 转换一个 API 的返回结果
     * 
     * @param apiDatas
     * @param singleApiParamMap
     * @return
     */
    private List<Map<String, Object>> convertSingleApiResult(List<Map<String, Object>> apiDatas,
        Map<String, Object> singleApiParamMap) {
        // An empty input list gives null, and an empty mapping returns the input list itself.
        if (CollectionUtils.isEmpty(apiDatas)) {
            return null;
        }
        if (CollectionUtils.isEmpty(singleApiParamMap)) {
            return apiDatas;
        }
        // Each row is converted on its own, and row order is kept.
        List<Map<String, Object>> result = new ArrayList<>(apiDatas.size());
        for (Map<String, Object> apiData : apiDatas) {
            result.add(convertSingleDataResult(apiData, singleApiParamMap));
        }
        return result;
    }

    /**
     * 转换一个 API 返回的一行数据
     * 
     * @param apiData
     * @param singleApiParamMap
     * @return
     */
    private Map<String, Object> convertSingleDataResult(Map<String, Object> apiData,
        Map<String, Object> singleApiParamMap) {
        // An empty row becomes null, and a row with no mapping is returned unchanged.
        if (CollectionUtils.isEmpty(apiData)) {
            return null;
        }
        if (CollectionUtils.isEmpty(singleApiParamMap)) {
            return apiData;
        }
        // Fields with no mapping keep their key and value. For a mapped field, mapBasedata wraps
        // the value in an empty object of that entity with the value as id, the java.util.Date
        // type turns a Timestamp into a plain Date, and a non-empty mapFieldKey renames the key.
        // For example, orgid=7 with mapBasedata org and mapFieldKey org gives org mapped to an
        // object with id 7.
        Map<String, Object> result = new HashMap<>(singleApiParamMap.size());
        apiData.forEach((fieldKey, fieldValue) -> {
            Map<String, String> keyMap = (Map<String, String>)singleApiParamMap.get(fieldKey);
            if (CollectionUtils.isEmpty(keyMap)) {
                result.put(fieldKey, fieldValue);
                return;
            }
            Object value = fieldValue;
            // The basedata wrapping runs before the date check, so a field that has both settings
            // holds a DynamicObject when the Timestamp test runs and is left as it is.
            String mapBasedata = keyMap.get("mapBasedata");
            if (!SWCStringUtils.isEmpty(mapBasedata)) {
                SWCDataServiceHelper swcDataServiceHelper = new SWCDataServiceHelper(mapBasedata);
                DynamicObject dynamicObject = swcDataServiceHelper.generateEmptyDynamicObject();
                dynamicObject.set("id", value);
                value = dynamicObject;
            }
            String apiFieldType = keyMap.get("apiFieldType");
            if ("java.util.Date".equalsIgnoreCase(apiFieldType)) {
                if (value != null) {
                    LOGGER.info("[colla] date value type = {}", value.getClass().getName());
                }
                // Only Timestamp values are converted; other value types pass through unchanged.
                if (value instanceof Timestamp) {
                    value = new Date(((Timestamp)value).getTime());
                }
            }
            // When mapFieldKey is empty, the original field key is kept.
            String mapFieldKey = keyMap.get("mapFieldKey");
            if (SWCStringUtils.isEmpty(mapFieldKey)) {
                result.put(fieldKey, value);
                return;
            }
            result.put(mapFieldKey, value);
        });
        return result;
    }

    /**
     * 通用人员ID接口
     * 
     * @param apiInfo
     * @param msgEntity
     * @param paramDatas
     * @return
     */
    private List<Map<String, Object>> getCommonPersonAPIData(Map<String, Object> apiInfo,
        CoreHRMessageContentEntity msgEntity, Map<String, Object> paramDatas) {
        // Without a usable filter, no call is made and null is returned.
        QFilter commonPersonFilter = getCommonPersonFilter(apiInfo, msgEntity, paramDatas);
        if (commonPersonFilter == null) {
            return null;
        }
        // The hrcs service receives the API id parsed from the settings, the combined filter and
        // id as the field list. A missing id becomes the text null, and Long.valueOf then throws
        // NumberFormatException.
        Object result = SWCMServiceUtils.invokeBizService("hrmp", "hrcs",
            String.valueOf(apiInfo.get("service")), String.valueOf(apiInfo.get("method")),
            new Object[] {Long.valueOf(String.valueOf(apiInfo.get("id"))), commonPersonFilter, "id"});
        return HPDIMsResultEntity.build(result).getResultEntity();
    }

    /**
     * 通用人员API，查询条件过滤
     * 
     * @param apiInfo
     * @param msgEntity
     * @return
     */
    private QFilter getCommonPersonFilter(Map<String, Object> apiInfo, CoreHRMessageContentEntity msgEntity,
        Map<String, Object> paramDatas) {
        // Each key of the params JSON names a filter field. That field's inputParam entry must
        // give a fieldSource, which is read from msgEntity by reflection. A field whose entry,
        // source or value is missing is skipped.
        if (CollectionUtils.isEmpty(paramDatas)) {
            return null;
        }
        Map<String, Object> inputParam = (Map<String, Object>)paramDatas.get("inputParam");
        if (CollectionUtils.isEmpty(inputParam)) {
            return null;
        }
        String paramJsonString = (String)apiInfo.get("params");
        if (SWCStringUtils.isEmpty(paramJsonString)) {
            return null;
        }
        Map<String, String> params = null;
        try {
            // A JSON parse error is only logged and leaves params null, so the method ends with a
            // null filter.
            params = (Map<String, String>)SWCJSONUtils.cast(paramJsonString, Map.class);
        } catch (IOException e) {
            LOGGER.error("parse params string error.", e);
        }
        if (CollectionUtils.isEmpty(params)) {
            return null;
        }
        List<QFilter> qFilters = new ArrayList<>(params.size());
        params.forEach((fieldKey, fieldValue) -> {
            Map<String, Object> inputParamMap = (Map<String, Object>)inputParam.get(fieldKey);
            if (CollectionUtils.isEmpty(inputParamMap)) {
                return;
            }
            String fieldSource = (String)inputParamMap.get("fieldSource");
            if (SWCStringUtils.isEmpty(fieldSource)) {
                return;
            }
            Object value = getMapValue(fieldSource, msgEntity);
            if (value == null) {
                return;
            }
            qFilters.add(new QFilter(fieldKey, "=", value));
        });
        if (CollectionUtils.isEmpty(qFilters)) {
            return null;
        }
        // The filters are joined with and, starting from the first one. For example, personid=5
        // and depempid=9 give personid=5 and depempid=9 as one filter.
        QFilter qFilter = qFilters.get(0);
        for (int i = 1; i < qFilters.size(); i++) {
            qFilter.and(qFilters.get(i));
        }
        return qFilter;
    }

    /**
     * 根据表达式从CoreHRMessageContentEntity中取值
     * 
     * @param fieldSource
     * @param msgEntity
     * @return
     */
    private Object getMapValue(String fieldSource, CoreHRMessageContentEntity msgEntity) {
        // fieldSource is a field path that ReflectUtils evaluates on msgEntity.
        return ReflectUtils.getFieldValue(fieldSource, msgEntity);
    }

    /**
     * 取传参数，获取参数支持的类型只有从msgEntity里对应映射的值或者默认值,类型转换支持数字、Long类型、布尔、字符串
     * 
     * @param apiInfo
     *            接口配置
     * @param msgEntity
     *            接口实体
     * @param keyMap
     *            自定义参数和业务对象的映射关系
     * @return 参数数据
     */
    private Object[] getParams(Map<String, Object> apiInfo, CoreHRMessageContentEntity msgEntity,
        Map<String, Object> keyMap) {
        // inputparam is a JSON list of parameter descriptors, and each descriptor yields one
        // positional argument in list order. A parse failure or an empty list gives a null
        // argument array.
        String paramJsonString = (String)apiInfo.get("inputparam");
        List<Map<String, String>> params = null;
        try {
            params = (List<Map<String, String>>)SWCJSONUtils.cast(paramJsonString, List.class, Map.class);
        } catch (IOException e) {
            LOGGER.error("parse params string error.", e);
        }
        if (CollectionUtils.isEmpty(params)) {
            return null;
        }
        List<Object> result = new ArrayList<>(10);
        for (Map<String, String> map : params) {
            result.add(getParamObject(map, msgEntity, keyMap));
        }
        return result.toArray();
    }

    /**
     * 获取传参对象
     * 
     * @param map
     *            单个参数信息
     * @param msgEntity
     *            接口实体
     * @param inputParams
     *            自定义参数和业务对象的映射关系
     * @return 参数
     */
    private Object getParamObject(Map<String, String> map, CoreHRMessageContentEntity msgEntity,
        Map<String, Object> inputParams) {
        try {
            // Logging serializes all three inputs; a serialization error is only logged and does
            // not stop the lookup.
            LOGGER.info("[colla] getParamObject,map={}, msgEntity={}, inputParams = {}",
                SWCJSONUtils.toString(map), SWCJSONUtils.toString(msgEntity),
                SWCJSONUtils.toString(inputParams));
        } catch (IOException ex) {
            LOGGER.error(ex);
        }
        // Lookup order: a descriptor without a key, no input parameters, no entry for the key, no
        // fieldSource, or a null reflected value each fall back to the default; otherwise the
        // reflected value is used. For example, key depemp with fieldSource depempId returns
        // msgEntity's depempId when that value is not null.
        String key = map.get("key");
        if (null == key) {
            return getDefault(map);
        }
        if (inputParams == null || inputParams.isEmpty()) {
            return getDefault(map);
        }
        try {
            Map<String, Object> keyData = (Map<String, Object>)inputParams.get(key);
            if (CollectionUtils.isEmpty(keyData)) {
                LOGGER.info("[colla] getParamObject getDefault, keyData is Empty");
                return getDefault(map);
            }
            String fieldSource = (String)keyData.get("fieldSource");
            if (SWCStringUtils.isEmpty(fieldSource)) {
                LOGGER.info("[colla] getParamObject getDefault, fieldSource is Empty");
                return getDefault(map);
            }
            Object object = ReflectUtils.getFieldValue(fieldSource, msgEntity);
            if (object != null) {
                return object;
            }
            LOGGER.info("[colla] getParamObject getDefault, getFieldValue is null");
            return getDefault(map);
        }
        catch (SecurityException | IllegalArgumentException ex) {
            LOGGER.error(ex);
            return getDefault(map);
        }
    }

    /**
     * 获取默认值
     * 
     * @param map
     *            API配置信息
     * @return
     */
    private Object getDefault(Map<String, String> map) {
        // An empty default gives null whatever the type. A type with a registered converter gets
        // the converted value; any other type gets the raw default string.
        String type = map.get("type");
        String defaultValue = map.get("default");
        if (SWCStringUtils.isEmpty(defaultValue)) {
            return null;
        }
        IDataConvertService convertService = DataTransformServiceFactory.getService(type);
        if (convertService == null) {
            return defaultValue;
        }
        return convertService.convert(defaultValue);
    }

    /**
     * 拆分单据
     * 
     * @param msgReceiveLog
     *            接收记录
     * @return 拆分后的单据
     */
    public List<CoreHRMessageContentEntity> splitMsgReceiveLog(DynamicObject msgReceiveLog) {
        // The action type is read back from the stored record, not from msgReceiveLog, and selects
        // the parser. msgReceiveLog itself supplies only the id and msgcontent.
        long msgReceiveLogId = msgReceiveLog.getLong("id");
        DynamicObject dataBaseObject = new SWCDataServiceHelper("hpdi_msgreceive")
            .queryOne("msgaction.actiontype.id", msgReceiveLogId);
        long actionTypeId = dataBaseObject.getLong("msgaction.actiontype.id");
        IReceiveMsgParseService service = ReceiveMsgParseServiceFactory.getService(actionTypeId);
        List<CoreHRMessageContentEntity> coreHrEntities = service.parse(msgReceiveLog.getString("msgcontent"));
        // The parsed entities pass through the after-parse extension, which decides the final
        // list.
        return loadThirdExtendPoint(coreHrEntities);
    }

    /**
     * 加载拆分单扩展点
     * 
     * @param coreHrEntities
     *            拆分后的结果
     * @return 拆分后的结果
     */
    private List<CoreHRMessageContentEntity>
        loadThirdExtendPoint(List<CoreHRMessageContentEntity> coreHrEntities) {
        // A null or empty parse result skips the extension and is returned as it is.
        if (CollectionUtils.isEmpty(coreHrEntities)) {
            return coreHrEntities;
        }
        List<Map<String, Object>> param = new ArrayList<>(coreHrEntities.size());
        try {
            for (CoreHRMessageContentEntity coreHrEntity : coreHrEntities) {
                // Entities are converted to maps for the extension event, and any conversion error
                // is rethrown unchecked.
                Map<String, Object> temp = SWCJSONUtils.convertObjectToMap(coreHrEntity);
                param.add(temp);
            }
        }
        catch (Exception e) {
            throw new RuntimeException(e);
        }
        AfterParseMsgContentEvent event = new AfterParseMsgContentEvent();
        event.setMsgContentList(param);
        HRPluginProxy<ICollaMsgReceiveExtService> proxy =
            HRPlugInProxyFactory.create(new DefaultCollaMsgReceiveExtServiceImpl(), ICollaMsgReceiveExtService.class,
                "kd.sdk.swc.hpdi.business.msgreceive.IHPDICollaMsgReceiveExtService#afterParseMsgContent", null);
        proxy.callReplaceIfPresent(service -> {
            service.afterParseMsgContent(event);
            return null;
        });
        // The returned list is rebuilt from the event result, so callers see what the extension
        // left there. An empty event result gives an empty list even when parsing produced
        // entities.
        List<Map<String, Object>> eventResult = event.getResult();
        if (CollectionUtils.isEmpty(eventResult)) {
            return Collections.emptyList();
        }
        return eventResult.stream().map(item -> (CoreHRMessageContentEntity)SWCJSONUtils.map2Bean(item, CoreHRMessageContentEntity.class))
            .collect(Collectors.toList());
    }

    /**
     * 调用协作规则
     * 
     * @param convertedApiResultData
     *            转换后的结果
     * @param paramMap
     *            参数对象
     * @param collaRules
     *            协作规则
     * @return 协作规则结果
     */
    public Map<String, Object> callCollaRule(Map<String, Object> convertedApiResultData, Map<String, Object> paramMap,
        List<Map<String, Object>> collaRules) {
        // With no rules, success is returned without calling the rule service.
        Map<String, Object> result = new HashMap<>(16);
        if (CollectionUtils.isEmpty(collaRules)) {
            result.put("success", Boolean.TRUE);
            return result;
        }
        try {
            Map<String, Object> param = new HashMap<>(16);
            param.put("convertedApiResult", convertedApiResultData);
            param.put("paramMap", paramMap);
            param.put("collaRuleMap", collaRules);
            // The three inputs are bundled under fixed keys for HPDICloudCollaHelper, whose reply
            // is returned unchanged.
            return HPDICloudCollaHelper.getInstance().callCollaRule(param);
        }
        catch (Exception ex) {
            LOGGER.info("[colla] call hsas collarule error.", ex);
            result.put("success", Boolean.FALSE);
            result.put("msg", ResManager.loadKDString("调用规则引擎服务出现错误，请联系系统管理员。",
                "HPDICollaMsgServiceHelper_1", "swc-hpdi-business", new Object[0]));
            return result;
        }
    }

    /**
     * Returns the first row whose iscurrentversion is true. It returns null when no row has it or
     * the list is null; a missing flag counts as false.
     */
    private Map<String, Object> getCurrentData(List<Map<String, Object>> result) {
        if (result == null) {
            return null;
        }
        Map<String, Object> currentObject = null;
        for (Map<String, Object> object : result) {
            Boolean isCurrentVersion = MapUtils.getBoolean(object, "iscurrentversion", Boolean.FALSE);
            if (isCurrentVersion) {
                currentObject = object;
                break;
            }
        }
        return currentObject;
    }

    /**
     * Uses rows already fetched when it can: the API id is mapped to its number, and that API's
     * rows are returned if there are any. Otherwise the params must have exactly four entries and
     * are sent to hrpi IHRPIPersonSyncService.listInfo, and an empty reply becomes null.
     */
    private List<Map<String, Object>> queryPersonData(Long apiId, Map<String, List<Map<String, Object>>> apiResultData,
        Map<Long, String> apiIdNumberMap, Object[] params) {
        if (!CollectionUtils.isEmpty(apiResultData) && !CollectionUtils.isEmpty(apiIdNumberMap)) {
            String apiNumber = apiIdNumberMap.get(apiId);
            if (SWCStringUtils.isNotEmpty(apiNumber)) {
                List<Map<String, Object>> maps = apiResultData.get(apiNumber);
                if (!CollectionUtils.isEmpty(maps)) {
                    return maps;
                }
            }
        }
        if (params == null || params.length != 4) {
            return null;
        }
        List<Map<String, Object>> result = (List<Map<String, Object>>)SWCMServiceUtils.invokeBizService("hrmp",
            "hrpi", "IHRPIPersonSyncService", "listInfo", params);
        if (CollectionUtils.isEmpty(result)) {
            return null;
        }
        return result;
    }

    /**
     * 获取组织人员信息
     * 
     * @param depEmpId
     *            组织人员ID
     * @param apiResultData
     *            接口返回结果
     * @param apiIdNumberMap
     *            接口ID和编码映射
     * @return 组织人员信息
     */
    public Map<String, Object> getDepemp(Long depEmpId, Map<String, List<Map<String, Object>>> apiResultData,
        Map<Long, String> apiIdNumberMap) {
        // The fallback query names hrpi_depemp and puts the id in the second of the four
        // arguments.
        List<Map<String, Object>> maps = queryPersonData(VerifyBillConstants.DEPEMP_API_NUMBER, apiResultData,
            apiIdNumberMap, new Object[] {"hrpi_depemp", depEmpId, null, null});
        return getCurrentData(maps);
    }

    /**
     * 获取自然人数据
     * 
     * @param personId
     *            自然人ID
     * @param apiResultData
     *            接口返回结果
     * @param apiIdNumberMap
     *            接口ID和编码映射
     * @return 自然人数据
     */
    public Map<String, Object> getPerson(Long personId, Map<String, List<Map<String, Object>>> apiResultData,
        Map<Long, String> apiIdNumberMap) {
        // Same pattern for hrpi_person, with the person id in the second argument.
        List<Map<String, Object>> maps = queryPersonData(VerifyBillConstants.PERSON_API_NUMBER, apiResultData,
            apiIdNumberMap, new Object[] {"hrpi_person", personId, null, null});
        return getCurrentData(maps);
    }

    /**
     * 获取员工岗位关系
     * 
     * @param depEmpId
     *            组织人员ID
     * @param apiResultData
     *            接口返回结果
     * @param apiIdNumberMap
     *            接口ID和编码映射
     * @return 员工岗位关系
     */
    public Map<String, Object> getEmpPosRel(Long depEmpId, Map<String, List<Map<String, Object>>> apiResultData,
        Map<Long, String> apiIdNumberMap) {
        // The employee-position relation puts the depemp id in the fourth argument instead of the
        // second.
        List<Map<String, Object>> maps = queryPersonData(VerifyBillConstants.EMP_POS_REL_API_NUMBER, apiResultData,
            apiIdNumberMap, new Object[] {"hrpi_empposorgrel", null, null, depEmpId});
        return getCurrentData(maps);
    }

    /**
     * 继续执行同一接收记录下待重试的协作任务
     * 
     * @param executeTaskCenter
     *            正在执行的协作任务
     */
    public void executeOtherFlowInTasks(DynamicObject[] executeTaskCenter) {
        if (executeTaskCenter == null || executeTaskCenter.length == 0) {
            return;
        }
        // Only tasks that just reached D with flow type 2 contribute their receive record ids.
        List<Long> msgReceiveIds = Arrays.stream(executeTaskCenter)
            .filter(item -> "D".equals(item.getString("taskexecutestatus"))
                && "2".equals(item.getString("flowtype")))
            .map(item -> item.getLong("orgmsgrecvcenter.id")).collect(Collectors.toList());
        if (CollectionUtils.isEmpty(msgReceiveIds)) {
            return;
        }
        // The first task's entity name selects the task center entity for both the follow-up query
        // and the execute operation.
        String taskCenterEntityCode = executeTaskCenter[0].getDataEntityType().getName();
        DynamicObject[] taskCenters = new TaskCenterDataHelper(taskCenterEntityCode).getTaskCenterByMsgReceiveIds(
            SWCHisBaseDataHelper.getSelectProperties(taskCenterEntityCode), msgReceiveIds);
        if (taskCenters == null || taskCenters.length == 0) {
            return;
        }
        // 需要忽略的接收记录
        Set<Long> ignoredMsgReceiveIds = getIgnoredMsgReceiveIds(taskCenters);
        List<DynamicObject> needExecuteTaskList = new ArrayList<>(10);
        // A task qualifies when its record is not ignored, its flow type is 1 and its status is in
        // RETRY_STATUS_SET. For example, if R2 still has a flow type 2 task in E, only R1's flow
        // type 1 tasks in B, E or F run.
        for (DynamicObject task : taskCenters) {
            long msgReceiveId = task.getLong("orgmsgrecvcenter.id");
            String taskExecuteStatus = task.getString("taskexecutestatus");
            String flowType = task.getString("flowtype");
            if (!ignoredMsgReceiveIds.contains(msgReceiveId) && "1".equals(flowType)
                && RETRY_STATUS_SET.contains(taskExecuteStatus)) {
                needExecuteTaskList.add(task);
            }
        }
        if (!CollectionUtils.isEmpty(needExecuteTaskList)) {
            // All qualifying tasks go through a single executetask call.
            invokeOperate(needExecuteTaskList);
        }
    }

    /**
     * A single flow type 2 task outside D is enough to exclude its whole receive record.
     */
    private Set<Long> getIgnoredMsgReceiveIds(DynamicObject[] taskCenters) {
        Set<Long> ignoredMsgReceiveIds = new HashSet<>(16);
        for (DynamicObject task : taskCenters) {
            long msgReceiveId = task.getLong("orgmsgrecvcenter.id");
            String taskExecuteStatus = task.getString("taskexecutestatus");
            String flowType = task.getString("flowtype");
            // 流程类型为2的任务未执行成功时，同一接收记录下的任务不执行
            if ("2".equals(flowType) && !"D".equalsIgnoreCase(taskExecuteStatus)) {
                ignoredMsgReceiveIds.add(msgReceiveId);
            }
        }
        return ignoredMsgReceiveIds;
    }

    private void invokeOperate(List<DynamicObject> delayExecuteTaskList) {
        if (CollectionUtils.isEmpty(delayExecuteTaskList)) {
            return;
        }
        // The entity name comes from the first task. The hpdi_taskcenter fallback applies only to
        // an empty list, which the guard above already rules out.
        String taskCenterClass = delayExecuteTaskList.stream().findFirst()
            .map(item -> item.getDynamicObjectType().getName()).orElse("hpdi_taskcenter");
        // The options mark the call as cloud collaboration with automatic execution, with rights
        // granted and data permission checks skipped.
        OperateOption opOption = OperateOption.create();
        opOption.setVariableValue("cloudcolla", "true");
        opOption.setVariableValue("ishasright", "true");
        opOption.setVariableValue("skipCheckDataPermission", Boolean.toString(true));
        opOption.setVariableValue("taskexecmanner", "auto");
        OperationResult operationResult = OperationServiceHelper.executeOperate("executetask", taskCenterClass,
            delayExecuteTaskList.toArray(new DynamicObject[] {}), opOption);
        // A failed operation is only logged, and no exception reaches the caller.
        if (!operationResult.isSuccess()) {
            LOGGER.error("[colla] executetask failed, entity = {}, message = {}", taskCenterClass,
                operationResult.getMessage());
        }
    }

    /**
     * 计算任务校验范围
     * 
     * @param convertedApiResultData
     *            转化后的结果
     * @param paramMap
     *            参数对象
     * @param taskRule
     *            规则计算单
     * @return 校验范围
     */
    public Map<String, Object> getTaskRuleVerifyRangeResult(Map<String, Object> convertedApiResultData,
        Map<String, Object> paramMap, DynamicObject taskRule) {
        // Without a scene, no rule engine call is made and every manually verified entry is marked
        // VERIFY_PASSED.
        String sceneNumber = taskRule.getString("scene.number");
        if (SWCStringUtils.isEmpty(sceneNumber)) {
            return success(noSceneVerifyAll(taskRule));
        }
        // Otherwise the brm rule engine runs for the task rule's policy. A response code other
        // than 200 gives an error map with the engine's message.
        Map<String, Object> param = getRequestParam(convertedApiResultData, paramMap, taskRule);
        Map<String, Object> ruleResult = (Map<String, Object>)SWCMServiceUtils.invokeHRMPService("brm", "IBRMRuleService",
            "callRuleEngine", new Object[] {param});
        SceneResult sceneResult = RuleEngineResponseUtils.transferToSceneResult(ruleResult);
        if (!"200".equalsIgnoreCase(sceneResult.getResponseCode())) {
            return error(sceneResult.getErrorMsg(), null);
        }
        // Results indexed by policy and then by rule design id feed the verdict for each entry.
        Map<Long, Map<Long, Boolean>> objectMap = parseRuleResult(sceneResult);
        return success(addPolicyData(objectMap, taskRule));
    }

    /**
     * Keys join the collarule type, the separator constant and the collarule id. LinkedHashMap
     * keeps entry order, and entries that are not manually verified are left out.
     */
    private Map<String, Object> noSceneVerifyAll(DynamicObject taskRule) {
        DynamicObjectCollection entryEntity = taskRule.getDynamicObjectCollection("entryentity");
        if (CollectionUtils.isEmpty(entryEntity)) {
            return Collections.emptyMap();
        }
        Map<String, Object> result = new LinkedHashMap<>(16);
        for (DynamicObject dynamicObject : entryEntity) {
            long collaRuleId = dynamicObject.getLong("collarule.id");
            String collaRuleClass = dynamicObject.getString("collaruletype");
            if (dynamicObject.getBoolean("ismanualverify")) {
                result.put(collaRuleClass + PayRollActGrpConstants.COLLA_RULE_ID_SEPERATOR + collaRuleId, "VERIFY_PASSED");
            }
        }
        return result;
    }

    /**
     * For each entry: not manually verified gives DO_NOT_VERIFY; no rule design (id 0) gives
     * VERIFY_ALL; otherwise the entry gets VERIFY_PASSED if the engine marked that rule design
     * true for this policy and VERIFY_NOT_PASS if not. For example, policy 5 with results
     * {5:{11:true}} passes the entry with rule 11 and fails the entry with rule 12.
     */
    private Map<String, Object> addPolicyData(Map<Long, Map<Long, Boolean>> objectMap, DynamicObject taskRule) {
        long policyId = taskRule.getLong("policy.id");
        DynamicObjectCollection entryEntity = taskRule.getDynamicObjectCollection("entryentity");
        if (CollectionUtils.isEmpty(entryEntity)) {
            return Collections.emptyMap();
        }
        Map<Long, Boolean> ruleResult = objectMap.get(policyId);
        Map<String, Object> result = new LinkedHashMap<>(16);
        for (DynamicObject dynamicObject : entryEntity) {
            long ruleId = dynamicObject.getLong("ruledesign.id");
            long collaRuleId = dynamicObject.getLong("collarule.id");
            String collaRuleClass = dynamicObject.getString("collaruletype");
            if (!dynamicObject.getBoolean("ismanualverify")) {
                result.put(collaRuleClass + PayRollActGrpConstants.COLLA_RULE_ID_SEPERATOR + collaRuleId, "DO_NOT_VERIFY");
                continue;
            }
            if (ruleId == 0L) {
                result.put(collaRuleClass + PayRollActGrpConstants.COLLA_RULE_ID_SEPERATOR + collaRuleId, "VERIFY_ALL");
                continue;
            }
            LOGGER.info("[colla] HPDICollaMsgServiceHelper.addPolicyData ruleResult = {},ruleId = {}", ruleResult, ruleId);
            // A policy or rule missing from the engine results counts as not passed.
            Boolean isVerify = ruleResult != null && ruleResult.getOrDefault(ruleId, Boolean.FALSE);
            result.put(collaRuleClass + PayRollActGrpConstants.COLLA_RULE_ID_SEPERATOR + collaRuleId,
                isVerify ? "VERIFY_PASSED" : "VERIFY_NOT_PASS");
        }
        return result;
    }

    /**
     * Builds a map from policy id to rule design id to a match flag, which is true only when
     * result_str equals success ignoring case. Rules without match results are left out.
     */
    private Map<Long, Map<Long, Boolean>> parseRuleResult(SceneResult ruleResultMap) {
        List<PolicyResult> policyResults = ruleResultMap.getPolicyResults();
        if (CollectionUtils.isEmpty(policyResults)) {
            return Collections.emptyMap();
        }
        Map<Long, Map<Long, Boolean>> result = new HashMap<>(16);
        for (PolicyResult policyResult : policyResults) {
            Long policyId = policyResult.getPolicyId();
            policyResult.getPolicyNumber();
            List<RuleResult> ruleResults = policyResult.getRuleResults();
            if (CollectionUtils.isEmpty(ruleResults)) {
                continue;
            }
            for (RuleResult ruleResult : ruleResults) {
                Long ruleDesignId = ruleResult.getRuleDesignId();
                ruleResult.getRuleNumber();
                Map<String, Object> matchResults = ruleResult.getMatchResults();
                if (CollectionUtils.isEmpty(matchResults)) {
                    continue;
                }
                String value = (String)matchResults.get("result_str");
                Map<Long, Boolean> policyData = result.computeIfAbsent(policyId, key -> new HashMap<>(16));
                policyData.put(ruleDesignId, "success".equalsIgnoreCase(value));
            }
        }
        return result;
    }

    /**
     * Common result shape with a success flag and data; error adds msg.
     */
    private Map<String, Object> success(Object data) {
        Map<String, Object> result = new HashMap<>(16);
        result.put("success", Boolean.TRUE);
        result.put("data", data);
        return result;
    }

    private Map<String, Object> error(String msg, Object data) {
        Map<String, Object> result = new HashMap<>(16);
        result.put("success", Boolean.FALSE);
        result.put("data", data);
        result.put("msg", msg);
        return result;
    }

    /**
     * bizApp and sceneNumber come from the task rule's scene, buNumber comes from paramMap, and
     * executePolicyIds limits the engine run to the task rule's single policy.
     */
    private Map<String, Object> getRequestParam(Map<String, Object> convertedApiResultData,
        Map<String, Object> paramMap, DynamicObject taskRule) {
        Map<String, Object> requestMap = new HashMap<>(16);
        requestMap.put("tenantId", "");
        requestMap.put("cloudId", "/U+QDTL900//");
        requestMap.put("bizApp", taskRule.getString("scene.bizappid.number"));
        requestMap.put("sceneNumber", taskRule.getString("scene.number"));
        requestMap.put("buNumber", paramMap.get("buNumber"));
        requestMap.put("inputParams", getRuleEngineInputParams(convertedApiResultData, paramMap));
        requestMap.put("executePolicyIds", Collections.singletonList(taskRule.getLong("policy.id")));
        return requestMap;
    }

    /**
     * Flattens one chosen row per API. A map row spreads its fields with dots replaced by
     * underscores, so org.id becomes org_id. A DynamicObject is stored under its entity name, and
     * anything else, including null, is stored under the API number.
     */
    private Map<String, Object> getRuleEngineInputParams(Map<String, Object> convertedApiDatas,
        Map<String, Object> paramMap) {
        Map<String, Object> result = new HashMap<>(16);
        if (CollectionUtils.isEmpty(convertedApiDatas)) {
            return result;
        }
        convertedApiDatas.forEach((key, dataList) -> {
            Object tempResult = pickRuleEngineDataFromList((List<Object>)dataList);
            if (tempResult instanceof Map) {
                ((Map)tempResult)
                    .forEach((BiConsumer<String, Object>)(resultKey, resultValue) -> result
                        .put(resultKey.replaceAll("\\.", "_"), resultValue));
            } else if (tempResult instanceof DynamicObject) {
                result.put(((DynamicObject) tempResult).getDataEntityType().getName(), tempResult);
            } else {
                result.put(key, tempResult);
            }
        });
        // These two keys are set after the API data, so they override any API field with the same
        // name.
        result.put("isInbound", paramMap.get("isInbound"));
        result.put("flowType", paramMap.get("flowType"));
        Map<String, Object> msgEntity =
            (Map<String, Object>)paramMap.getOrDefault("msgEntity", Collections.emptyMap());
        // putIfAbsent lets API data win over message fields with the same name.
        msgEntity.forEach((key, value) -> result.putIfAbsent(key, value));
        return result;
    }

    /**
     * A map first element is returned as it is. For DynamicObjects whose type has
     * iscurrentversion, the first element with that flag true is returned, falling back to the
     * first element. Anything else also gives the first element.
     */
    private Object pickRuleEngineDataFromList(List<Object> dataList) {
        if (CollectionUtils.isEmpty(dataList)) {
            return null;
        }
        Object firstData = dataList.get(0);
        if (firstData instanceof Map) {
            return firstData;
        }
        if (firstData instanceof DynamicObject) {
            IDataEntityType dataEntityType = ((DynamicObject) firstData).getDataEntityType();
            DataEntityPropertyCollection properties = dataEntityType.getProperties();
            boolean isContainCurrentVersion = properties.containsKey("iscurrentversion");
            if (!isContainCurrentVersion) {
                return firstData;
            }
            for (Object data : dataList) {
                DynamicObject tempData = (DynamicObject)data;
                if (tempData.getBoolean("iscurrentversion")) {
                    return tempData;
                }
            }
        }
        return firstData;
    }

    /**
     * 校验消息业务数据是否正确
     * 
     * @param entity
     *            业务数据
     * @return 业务数据
     */
    public Map<String, Object> validateMsgEntity(CoreHRMessageContentEntity entity) {
        // Person, employee and depemp ids must all be non-null and non-zero, and each one that is
        // not adds its own message.
        Long depempId = entity.getDepempId();
        Long personId = entity.getPersonId();
        Long employeeId = entity.getEmployeeId();
        List<String> msgList = new ArrayList<>(10);
        Boolean isSuccess = Boolean.TRUE;
        if (personId == null || personId == 0) {
            isSuccess = Boolean.FALSE;
            msgList.add(ResManager.loadKDString("自然人数据异常，hrpi_person = {0}。", "HPDICollaMsgServiceHelper_2",
                "swc-hpdi-business", new Object[] {personId}));
        }
        if (employeeId == null || employeeId == 0) {
            isSuccess = Boolean.FALSE;
            msgList.add(ResManager.loadKDString("企业人数据异常，hrpi_employee = {0}。", "HPDICollaMsgServiceHelper_3",
                "swc-hpdi-business", new Object[] {employeeId}));
        }
        if (depempId == null || depempId == 0) {
            isSuccess = Boolean.FALSE;
            msgList.add(ResManager.loadKDString("组织人数据异常，hrpi_depemp = {0}。", "HPDICollaMsgServiceHelper_4",
                "swc-hpdi-business", new Object[] {depempId}));
        }
        if (isSuccess) {
            return success(entity);
        }
        // On failure, a header naming the bill number goes first and the messages are joined with
        // the platform line separator. The entity is returned as data in both outcomes.
        msgList.add(0,
            ResManager.loadKDString("单据“{0}”的事物变动记录数据校验错误：", "HPDICollaMsgServiceHelper_5",
                "swc-hpdi-business", new Object[] {entity.getBillNo()}));
        return error(msgList.stream().collect(Collectors.joining(System.lineSeparator())), entity);
    }

    /**
     * 处理API结果
     * 
     * @param apiConvertedResultData
     *            待转换的结果
     * @param msgEntity
     *            消息实体
     * @param apiIdNumberMap
     *            API ID 与 API编号映射
     * @return 处理后的结果
     */
    public Map<String, Object> apiResultProcessing(Map<String, Object> apiConvertedResultData,
        CoreHRMessageContentEntity msgEntity, Map<Long, String> apiIdNumberMap) {
        // The method needs converted data, a non-zero record id and an id-to-number map; without
        // any of them the input comes back unchanged.
        Long recordId = msgEntity.getRecordId();
        if (CollectionUtils.isEmpty(apiConvertedResultData) || recordId == null || recordId == 0
            || CollectionUtils.isEmpty(apiIdNumberMap)) {
            return apiConvertedResultData;
        }
        // key apiNumber ,value apiId
        Map<String, Long> apiNumberIdMap = apiIdNumberMap.entrySet().stream()
            .collect(Collectors.toMap(Map.Entry::getValue, Map.Entry::getKey));
        // Handler output replaces the matching API entries in a new map. Other entries stay, and
        // the input map is not modified.
        Map<String, Object> newValueMap = extracted(apiConvertedResultData, msgEntity);
        if (CollectionUtils.isEmpty(newValueMap)) {
            return apiConvertedResultData;
        }
        Map<String, Object> result = new HashMap<>(apiConvertedResultData.size());
        result.putAll(apiConvertedResultData);
        result.putAll(newValueMap);
        return result;
    }

    /**
     * Fetches the change record details once and groups them by entity. Then, for each API whose
     * list starts with a DynamicObject, it runs every handler whose entity set contains the
     * lowercased entity name and passes that entity's details, or an empty list. Handlers chain:
     * each receives the previous one's output, and the last output is stored under the API number.
     */
    private Map<String, Object> extracted(Map<String, Object> apiConvertedResultData,
        CoreHRMessageContentEntity msgEntity) {
        Long recordId = msgEntity.getRecordId();
        Map<String, Object> newValueMap = new HashMap<>(16);
        Map<String, List<Map<String, Object>>> chgRecordDetails =
                convertChangeRecordDetailResult(queryChgRecordDetail(recordId));
        // Handlers are created fresh on each call, in a fixed order that sets the chaining order.
        List<IApiResultHandler> iApiResultHandlers = registryHandler();
        apiConvertedResultData.forEach((apiNumber, apiDataList) -> {
            if (!(apiDataList instanceof List)) {
                return;
            }
            List<Object> tempList = (List<Object>) apiDataList;
            if (CollectionUtils.isEmpty(tempList)) {
                return;
            }
            Object firstObject = tempList.get(0);
            if (!(firstObject instanceof DynamicObject)) {
                return;
            }
            String entityName = ((DynamicObject) firstObject).getDynamicObjectType().getName();
            List<DynamicObject> tempResult = new ArrayList<>(tempList.size());
            // Elements that are not DynamicObjects are dropped before the handlers see the list.
            for (Object tempObject : tempList) {
                if (tempObject instanceof DynamicObject) {
                    tempResult.add((DynamicObject) tempObject);
                }
            }
            for (IApiResultHandler handler : iApiResultHandlers) {
                if (!SWCStringUtils.isEmpty(entityName)
                    && handler.getEntityNameSet().contains(entityName.toLowerCase(Locale.ROOT))) {
                    List<Map<String, Object>> chgRecordDetail =
                        chgRecordDetails.getOrDefault(entityName, new ArrayList<>(10));
                    if (handler.getEntityNameSet().contains(entityName.toLowerCase(Locale.ROOT))) {
                        tempResult = handler.execute(tempResult, chgRecordDetail, msgEntity);
                        newValueMap.put(apiNumber, tempResult);
                    }
                }
            }
        });
        return newValueMap;
    }

    private List<IApiResultHandler> registryHandler() {
        ArrayList<IApiResultHandler> iApiResultHandlers = new ArrayList<>(10);
        iApiResultHandlers.add(new JobLevelApiResultHandler());
        iApiResultHandlers.add(new LaborRelRecordApiResultHandler());
        iApiResultHandlers.add(new PerEduExpApiResultHandler());
        return iApiResultHandlers;
    }

    /**
     * Expects success true and a data map whose own data entry holds the rows; any other shape
     * gives an empty map. Rows are grouped by their entity value, and rows without one are
     * dropped.
     */
    private Map<String, List<Map<String, Object>>>
        convertChangeRecordDetailResult(Map<String, Object> queryResult) {
        if (CollectionUtils.isEmpty(queryResult)) {
            return Collections.emptyMap();
        }
        Boolean success = MapUtils.getBoolean(queryResult, "success");
        if (success == null || !success) {
            return Collections.emptyMap();
        }
        Map<String, Object> data = (Map<String, Object>)queryResult.get("data");
        if (CollectionUtils.isEmpty(data)) {
            return Collections.emptyMap();
        }
        List<Map<String, Object>> dataMap = (List<Map<String, Object>>)data.get("data");
        if (CollectionUtils.isEmpty(dataMap)) {
            return Collections.emptyMap();
        }
        Map<String, List<Map<String, Object>>> result = new HashMap<>(16);
        for (Map<String, Object> objectMap : dataMap) {
            String entity = MapUtils.getString(objectMap, "entity");
            if (SWCStringUtils.isEmpty(entity)) {
                continue;
            }
            List<Map<String, Object>> mapList = result.computeIfAbsent(entity, item -> new ArrayList<>(10));
            mapList.add(objectMap);
        }
        return result;
    }

    /**
     * A null or zero record id skips the remote call and gives an empty map.
     */
    private Map<String, Object> queryChgRecordDetail(Long recordId) {
        if (recordId == null || recordId == 0) {
            return Collections.emptyMap();
        }
        return (Map<String, Object>)SWCMServiceUtils.invokeBizService("hr", "hpfs", "IHPFSPersonChgService",
            "getChgInfoDetailByRecordId", new Object[] {recordId});
    }
}
