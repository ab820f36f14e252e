/*
 * Turns revision messages from the HR message center into local revision logs and details, runs
 * follow-up tasks on them, and provides queries that read those records back. consumerSaveMsg
 * decodes a Base64-serialized map from the message and asks the hspm revision service to compare
 * the listed revision records. It then saves the returned details, plus one log row per message,
 * in a new transaction, and runs the follow-up tasks on a pooled thread. The log row takes the
 * message-center id as its own id, which is how later lookups find it. The read-side helpers
 * re-parse stored message parameters to rebuild per-business-object change data, build per-log
 * summaries, count pending logs under data permission, and format property values for display.
 */
package kd.swc.hpdi.business.helper;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Table;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.service.InteTimeZone;
import kd.hr.hbp.business.openservicehelper.hrpi.HRPIReviseLogServiceHelper;
import kd.hr.hbp.common.mservice.HRMServiceResult;
import kd.swc.hpdi.business.service.IEmpInfoReviseTask;
import kd.swc.hpdi.business.service.impl.EmpInfoReviseExtImpl;
import kd.swc.hpdi.business.service.impl.EmpInfoReviseSyncPersonImpl;
import kd.swc.hpdi.business.service.impl.EmpInfoReviseTaxFileTaskImpl;
import kd.swc.hpdi.common.entity.ResponseDTO;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.business.threadpool.SWCThreadPoolFactory;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCMServiceUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

import org.apache.commons.collections4.MapUtils;

/**
 * 员工信息修订--帮助类
 *
 */
public class EmpInfoReviseHelper {

    /**
     * Shared logger for the "[revise]" messages of this class; caught exceptions are passed to it
     * together with the message.
     */
    private static final Log LOGGER = LogFactory.getLog(EmpInfoReviseHelper.class);

    /**
     * Resource project key passed to ResManager.loadKDString, so the localized texts of this class
     * are looked up in the business module's resources.
     */
    private static final String SWC_HPDI_BUSINESS = "swc-hpdi-business";

    /**
     * Holder class: INSTANCE is created the first time getInstance touches Load, giving one lazily
     * built instance per class loader without explicit locking.
     */
    static class Load {
        private static final EmpInfoReviseHelper INSTANCE = new EmpInfoReviseHelper();
    }

    public static EmpInfoReviseHelper getInstance() {
        return Load.INSTANCE;
    }

    /**
     * Private, so getInstance is the only way to obtain the instance; the instance has no fields
     * of its own.
     */
    private EmpInfoReviseHelper() {
    }

    // ==================================接收消息的部分==================================

    /**
     * 接收消息保存日志
     *
     * @param msgCenter 消息中心对象
     * @return 返回成功或者失败的提示
     */
    public HRMServiceResult consumerSaveMsg(DynamicObject msgCenter) {
        String msgContent = msgCenter.getString("msgcontent");
        // msgcenterbo serves as the message-center id; calReviseLogObject makes it the id of the
        // log row, so the same value is later passed on as reviseLogId.
        long msgCenterId = msgCenter.getLong("msgcenterbo");
        // Parsing and saving run on the caller's thread so that a failure can be returned to the
        // sender as a failed result; the follow-up tasks start only after the save succeeded.
        try {
            // 将修订日志对内容，保存到本地
            getInstance().parseAndSaveMsg(msgContent, calReviseLogObject(msgCenterId));
        } catch (Exception ex) {
            LOGGER.info("[revise] consumerSaveMsg error.", ex);
            return HRMServiceResult.fail(ex.getMessage());
        }
        // The caller's request context is captured here and copied into the pooled task, so the
        // tasks query and save under a copy of that context.
        RequestContext requestContext = RequestContext.get();
        SWCThreadPoolFactory.getTaskCenterCreateThreadPool().execute(() -> {
            RequestContext.copyAndSet(requestContext);
            runEmpInfoReviseTask(msgCenterId);
        });
        // Success is returned before the tasks finish; their outcome is recorded only in the log
        // row's msgconsumestatus and errormsg.
        return HRMServiceResult.success();
    }

    /**
     * 触发修订任务
     *
     * @param reviseLogId 修订日志id
     */
    private void runEmpInfoReviseTask(long reviseLogId) {
        // Loads the log row whose id equals the message-center id. A missing row, as after empty
        // message content or a message that yielded no details, skips the tasks without recording
        // anything.
        SWCDataServiceHelper logHelper = new SWCDataServiceHelper("hpdi_empreviselog");
        DynamicObject logObject = logHelper.queryOne("id,msgtype,person,employee.empnumber," +
            "errormsg,msgconsumestatus", reviseLogId);
        if (logObject == null) {
            LOGGER.info("[revise] runEmpInfoReviseTask query, logObject is null.");
            return;
        }
        Map<Long, Map<String, Object>> reviseDetailMap;
        // Detail parsing re-reads the stored message parameters through the hspm service. A
        // KDBizException marks the log as failed ("A") with its message and stops before any task
        // runs; other exception types leave this method.
        try {
            reviseDetailMap = queryReviseFieldDetailMapByLogId(reviseLogId);
        } catch (KDBizException ex) {
            LOGGER.error("[revise] runEmpInfoReviseTask query details error.", ex);
            logObject.set("errormsg", ex.getMessage());
            logObject.set("msgconsumestatus", "A");
            logHelper.saveOne(logObject);
            return;
        }

        List<String> errorList = new ArrayList<>(10);
        List<IEmpInfoReviseTask> taskList = getTaskList();
        // Every task runs even when an earlier one failed. isSuccess ends false if any task
        // reported failure or threw, and all of their messages are collected.
        boolean isSuccess = true;
        String msgType = logObject.getString("msgtype");
        // Guava's ImmutableMap.of rejects null values, so each value here must be non-null. The
        // ids are read as primitive longs, so an unset reference gives 0 rather than null.
        Map<String, Object> param = ImmutableMap.of(
            "reviseLogId", logObject.getLong("id"),
            "personId", logObject.getLong("person.id"),
            "employeeId", logObject.getLong("employee.id"),
            "empNumber", logObject.getString("employee.empnumber"),
            "reviseDetails", convertDetails(reviseDetailMap)
        );
        for (IEmpInfoReviseTask task : taskList) {
            try {
                ResponseDTO<String> execute = task.execute(msgType, param);
                if (!execute.isSuccess()) {
                    errorList.add(execute.getErrorMsg());
                    isSuccess = false;
                }
            } catch (Exception ex) {
                // Only the task class name is logged here; the exception's message goes into
                // errorList for the log row.
                LOGGER.info("[revise] run {} error.", task.getClass().getName());
                errorList.add(ex.getMessage());
                isSuccess = false;
            }
        }
        if (!isSuccess) {
            // Error messages from all failing tasks are joined one per line with the platform line
            // separator.
            logObject.set("errormsg", errorList.stream().collect(Collectors.joining(System.lineSeparator())));
        }
        // "B" records a fully successful run and "A" a failed one; the same "A" is written above
        // when detail parsing fails.
        logObject.set("msgconsumestatus", isSuccess ? "B" : "A");
        logHelper.saveOne(logObject);
    }

    /**
     * Flattens the per-business-object detail map into the list the tasks receive, keeping only
     * the five bookkeeping values that getReviseDetailMap stored under the "_$" keys.
     * Descriptions, changed fields and the before/after table are not passed on. Null or empty
     * input yields an empty mutable list, and the order follows HashMap iteration.
     */
    private List<Map<String, Object>> convertDetails(Map<Long, Map<String, Object>> sourceDetails) {
        List<Map<String, Object>> result = new ArrayList<>();
        if (CollectionUtils.isEmpty(sourceDetails)) {
            return result;
        }
        sourceDetails.forEach((boId, dataMap) -> {
            Map<String, Object> tempMap = new HashMap<>(16);
            tempMap.put("reviseType", MapUtils.getString(dataMap, "_$revisetype"));
            tempMap.put("reviseBeforeId", MapUtils.getLong(dataMap, "_$revisebeforeid"));
            tempMap.put("reviseBoId", MapUtils.getLong(dataMap, "_$reviseboid"));
            tempMap.put("reviseAfterId", MapUtils.getLong(dataMap, "_$reviseafterid"));
            tempMap.put("entityNumber", MapUtils.getString(dataMap, "_$entitynumber"));
            result.add(tempMap);
        });
        return result;
    }

    private List<IEmpInfoReviseTask> getTaskList() {
        // New task instances are built on each call, and runEmpInfoReviseTask runs them in exactly
        // this list order.
        return ImmutableList.of(
            new EmpInfoReviseSyncPersonImpl(),
            new EmpInfoReviseTaxFileTaskImpl(),
            new EmpInfoReviseExtImpl()
        );
    }

    /**
     * 计算出来需要填充到消息日志的数据
     *
     * @param msgCenterId 消息中心id
     * @return 需要填充的数据
     */
    private Function<List<DynamicObject>, List<DynamicObject>> calReviseLogObject(Long msgCenterId) {
        // The returned function also mutates its input: it stamps msgcenter on every detail
        // object, so the details saved afterwards point to the log row. Because tempMap is keyed
        // by the message-center id, only one log row is built per message, and its employee,
        // person and msgtype come from the first detail. Example: three details give one log row
        // with id = msgCenterId, processstatus "A" and one shared receivetime.
        return inputs -> {
            if (CollectionUtils.isEmpty(inputs)) {
                return Collections.emptyList();
            }
            Map<Long, DynamicObject> tempMap = new HashMap<>(16);
            SWCDataServiceHelper logHelper = new SWCDataServiceHelper("hpdi_empreviselog");
            List<Long> employeeIds = new ArrayList<>(10);
            Date receiveTime = new Date();
            for (DynamicObject dynamicObject : inputs) {
                // A null or zero id skips every input, so no detail gets msgcenter and an empty
                // list comes back.
                if (msgCenterId == null || msgCenterId == 0) {
                    LOGGER.info("[revise] calReviseLogObject msgcenter.id is null, revisebo ={}", dynamicObject.get("revisebo"));
                    continue;
                }

                // Set on every detail, including those after the first, before the duplicate check
                // below skips building another log row.
                dynamicObject.set("msgcenter", msgCenterId);

                if (tempMap.containsKey(msgCenterId)) {
                    continue;
                }
                Long personId = getObjectId(dynamicObject, "person");
                Long employeeId = getObjectId(dynamicObject, "employee");
                DynamicObject logObject = logHelper.generateEmptyDynamicObject();
                logObject.set("msgcenter", msgCenterId);
                logObject.set("msgtype", dynamicObject.getString("revisenumber"));
                logObject.set("employee", employeeId);
                logObject.set("person", personId);
                logObject.set("receivetime", receiveTime);
                // "A" is the status that queryPendingCount counts as pending.
                logObject.set("processstatus", "A");
                // The id is forced to the message-center id so that runEmpInfoReviseTask and
                // queryReviseLogByLogId can find the row by that id.
                logObject.set("id", msgCenterId);
                tempMap.put(msgCenterId, logObject);
                employeeIds.add(employeeId);
            }
            // 管理组织
            Map<Long, Long> adminOrgMap = getInstance().queryAdminOrg(employeeIds);
            tempMap.forEach((mcId, object) ->
                object.set("adminorg", MapUtils.getLong(adminOrgMap, object.getLong("employee"))));
            return new ArrayList<>(tempMap.values());
        };
    }

    /**
     * 基于消息内容，解析日志，并且保存
     *
     * @param msgContent 消息内容
     */
    @SuppressWarnings("unchecked")
    private void parseAndSaveMsg(String msgContent, Function<List<DynamicObject>, List<DynamicObject>> dataMethod) {
        // Empty content returns without saving anything, so no log row exists and consumerSaveMsg
        // still reports success.
        if (SWCStringUtils.isEmpty(msgContent)) {
            return;
        }
        // The content is a Base64-serialized map carrying entityNumber and reviserecordList, the
        // ids of the revision records to compare; a missing list becomes an empty one.
        Map<String, Object> msgMap = (Map<String, Object>) SerializationUtils.deSerializeFromBase64(msgContent);
        String entityNumber = MapUtils.getString(msgMap, "entityNumber");
        List<Long> reviseList = (List<Long>) MapUtils.getObject(msgMap, "reviserecordList", Collections.emptyList());

        LOGGER.info("[revise] parseAndSaveMsg entityNumber ={},reviseList={} ", entityNumber, reviseList);

        Map<String, Object> reviseResult = queryAndCompareReviseLog(entityNumber, reviseList);

        LOGGER.info("[revise] parseAndSaveMsg IReviseRecordService.queryAndCompareReviseLog result ={}",
            JSON.toJSONString(reviseResult));

        // A missing or false success flag counts as failure. The service's message is wrapped in a
        // localized error and thrown, and consumerSaveMsg returns that as a failed result.
        if (!MapUtils.getBoolean(reviseResult, "success", Boolean.FALSE)) {
            throw new KDBizException(ResManager.loadKDString(
                    "获取修订详情出现错误，错误信息：{0}。", "EmpInfoReviseHelper_0",
                    SWC_HPDI_BUSINESS, MapUtils.getString(reviseResult, "message")));
        }
        Map<String, Object> data = (Map<String, Object>) MapUtils.getObject(reviseResult, "data");
        // Converts the service's data map into detail objects of hpdi_emprevisedet.
        List<DynamicObject> detObjects = HRPIReviseLogServiceHelper.generateReviseLogDynList("hpdi_emprevisedet", data);
        // Must run before the save, because applying the function is what sets msgcenter on
        // detObjects.
        List<DynamicObject> saveObjects = dataMethod.apply(detObjects);

        LOGGER.info("[revise] before saveReviseLogDyn saveObjects.size ={}", saveObjects.size());
        // requiresNew opens a separate transaction, so details and log row commit or roll back
        // together independently of any caller transaction. On failure it is marked for rollback
        // and the error is rethrown as a KDBizException keeping the cause; finally closes the
        // handle on both paths.
        TXHandle txHandle = TX.requiresNew();
        try {
            // 先执行数据保存
            HRPIReviseLogServiceHelper.saveReviseLogDyn(detObjects);
            new SWCDataServiceHelper("hpdi_empreviselog").save(saveObjects.toArray(new DynamicObject[0]));
        } catch (Exception exception) {
            txHandle.markRollback();
            LOGGER.info("[revise] parseAndSaveMsg save data error,", exception);
            throw new KDBizException(exception, new ErrorCode("EmpInfoReviseHelper_parseAndSaveMsg_0",
                exception.getMessage()));
        } finally {
            txHandle.close();
        }
    }

    /**
     * 查询并且比较修订数据
     *
     * @param entityNumber 实体标识
     * @param reviseList   修订记录id
     * @return 修订结果
     */
    @SuppressWarnings("unchecked")
    private Map<String, Object> queryAndCompareReviseLog(String entityNumber, List<Long> reviseList) {
        // Remote call to IReviseRecordService in the hspm service; callers read success, message
        // and data from the returned map.
        return (Map<String, Object>) SWCMServiceUtils.invokeHRService("hspm",
            "IReviseRecordService",
            "queryAndCompareReviseLog",
            new Object[] {entityNumber, reviseList});
    }

    // ==================================未处理数量部分==================================

    /**
     * 获取当前用户下未处理的信息
     * <p>
     * 员工--员工信息修订待处理
     *
     * @return 未处理的数量
     */
    public long queryPendingCount() {
        // Data-rule filters of the current user for the log entity. Null is taken as no access and
        // yields zero; an empty list applies only the status filter; otherwise the status filter
        // is appended to the returned list itself.
        List<QFilter> auth = SWCPermissionServiceHelper.getAuthorizedDataRuleQFilter("0NXW1VOPH+QV",
            "hpdi_empreviselog", "47150e89000000ac");
        if (auth == null) {
            return 0;
        }
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hpdi_empreviselog");
        QFilter qFilter = new QFilter("processstatus", "=", "A");
        if (!CollectionUtils.isEmpty(auth)) {
            auth.add(qFilter);
            return helper.count(auth.toArray(new QFilter[0]));
        } else {
            return helper.count(new QFilter[] {qFilter});
        }
    }

    /**
     * 查询管理组织
     *
     * @param employeeIds 员工id
     * @return 管理组织
     */
    private Map<Long, Long> queryAdminOrg(List<Long> employeeIds) {
        // Null or empty input skips the query and yields an empty map, so every adminorg stays
        // null.
        if (CollectionUtils.isEmpty(employeeIds)) {
            return Collections.emptyMap();
        }

        DynamicObject[] empPosOrgRels = queryEmpPosOrgRel(employeeIds);
        Map<Long, DynamicObject> tempMap = new HashMap<>(16);
        // Keeps one relation per employee by pairwise comparison. A primary relation ("1") beats a
        // non-primary one; if both are equal on that, businessstatus "1" beats any other;
        // otherwise the later start date decides. Example: A is primary with an earlier start and
        // B is non-primary with a later start, so A is kept; if both were primary with status "1",
        // B would win on its start date.
        for (DynamicObject empPosOrgRel : empPosOrgRels) {
            long employeeId = empPosOrgRel.getLong("employee.id");
            tempMap.compute(employeeId, (key, exist) -> {
                if (exist == null) {
                    return empPosOrgRel;
                }
                String newBizStatus = empPosOrgRel.getString("businessstatus");
                String existBuzStatus = exist.getString("businessstatus");
                Date startdate = empPosOrgRel.getDate("startdate");
                Date existStartDate = exist.getDate("startdate");
                String newIsPrimary = empPosOrgRel.getString("isprimary");
                String existIsPrimary = exist.getString("isprimary");

                if (!"1".equals(newIsPrimary) && "1".equals(existIsPrimary)) {
                    return exist;
                }
                if ("1".equals(newIsPrimary) && !"1".equals(existIsPrimary)) {
                    return empPosOrgRel;
                }
                if ("1".equals(newBizStatus) && !"1".equals(existBuzStatus)) {
                    return empPosOrgRel;
                }
                if (!"1".equals(newBizStatus) && "1".equals(existBuzStatus)) {
                    return exist;
                }
                // When dayAfter reports the new start date after the kept one, the new relation
                // replaces it; otherwise the kept one stays.
                return SWCDateTimeUtils.dayAfter(startdate, existStartDate) ? empPosOrgRel : exist;
            });
        }
        Map<Long, Long> result = new HashMap<>(16);
        // Maps employee id to the admin-org id of the relation kept for it; employees without any
        // relation are absent.
        tempMap.forEach((empId, empPosOrgObject) -> result.put(empId, empPosOrgObject.getLong("adminorg.id")));
        return result;
    }

    private DynamicObject[] queryEmpPosOrgRel(List<Long> employeeIdList) {
        SWCDataServiceHelper empPosOrgRel = new SWCDataServiceHelper("hrpi_empposorgrel");
        // Only current-version rows with the given data and init status are returned; several may
        // remain per employee, which queryAdminOrg narrows to one.
        return empPosOrgRel.query("id,boid,islatestrecord,businessstatus," +
                "adminorg,isprimary,employee.id,startdate,enddate,datastatus,description",
            new QFilter[]{
                new QFilter("employee.id", "in", employeeIdList),
                new QFilter("iscurrentversion", "=", "1"),
                new QFilter("datastatus", "=", "1"),
                new QFilter("initstatus", "=", "2")
            });
    }

    @SuppressWarnings("unchecked")
    private <T> T getObjectId(DynamicObject object, String fieldName) {
        if (object == null) {
            throw new IllegalArgumentException("param object is null");
        }
        Object value = object.get(fieldName);
        if (value == null) {
            return null;
        }
        if (value instanceof DynamicObject) {
            return (T) ((DynamicObject) value).get("id");
        }
        return (T) value;
    }

    /**
     * 根据日志id，查询日志对象
     *
     * @param id 日志id
     * @return 日志对象
     */
    public DynamicObject queryReviseLogByLogId(Long id) {
        SWCDataServiceHelper detHelper = new SWCDataServiceHelper("hpdi_empreviselog");
        // msgcenter.params holds the Base64-serialized map that
        // queryReviseFieldDetailMapByMsgContent re-parses.
        return detHelper.queryOriginalOne("id,msgtype,msgcenter.id,msgcenter.params,employee.id", id);
    }

    /**
     * 根据日志id，查询明细对象
     *
     * @param idList 日志id集合
     * @return 明细
     */
    public DynamicObject[] queryReviseDetByLogId(List<Long> idList) {
        SWCDataServiceHelper detHelper = new SWCDataServiceHelper("hpdi_emprevisedet");
        // Details are linked to logs through msgcenter.id, which equals the log id, so the given
        // log ids select their details.
        return detHelper.queryOriginalArray("id,revisetype,revisenumber,msgcenter.id,revisebo,revisebefore,reviseafter",
            new QFilter[] {new QFilter("msgcenter.id", "in", idList)});
    }

    /**
     * 生成摘要
     *
     * @param logIdList 日志id集合
     * @return Map key 为日志id，value为该日志下的摘要
     */
    public Map<Long, String> generateAbstract(List<Long> logIdList) {
        // Null or empty results yield an empty map, so logs without details get no summary.
        DynamicObject[] detObjects = queryReviseDetByLogId(logIdList);
        if (detObjects == null || detObjects.length == 0) {
            return Collections.emptyMap();
        }
        Map<Long, List<DynamicObject>> empPosOrgRelMap = new HashMap<>(16);
        List<Long> otherIdList = new ArrayList<>(10);
        Map<Long, Long> idMap = new HashMap<>(16);
        for (DynamicObject detObject : detObjects) {
            String reviseNumber = detObject.getString("revisenumber");
            long ctId = detObject.getLong("msgcenter.id");
            long detId = detObject.getLong("id");
            // Position-relation details (revisenumber hrpi_empposorgrel, compared
            // case-insensitively) are summarized here by count per revise type. All other details
            // are summarized remotely by detail id and mapped back to their log through idMap.
            if ("hrpi_empposorgrel".equalsIgnoreCase(reviseNumber)) {
                List<DynamicObject> tempList = empPosOrgRelMap.computeIfAbsent(ctId, item -> new ArrayList<>(10));
                tempList.add(detObject);
            } else {
                otherIdList.add(detId);
                idMap.put(detId, ctId);
            }
        }
        Map<Long, String> result = new HashMap<>(16);
        Map<Long, String> queryResult = HRPIReviseLogServiceHelper
            .queryAbstractByIdList("hpdi_emprevisedet", otherIdList);
        if (!CollectionUtils.isEmpty(queryResult)) {
            queryResult.forEach((queryDetId, msg) -> {
                Long logId = idMap.get(queryDetId);
                if (msg != null) {
                    // Several summaries for the same log are joined one per line; null summaries
                    // are dropped.
                    result.merge(logId, msg, (exist, add) -> exist + System.lineSeparator() + add);
                }
            });
        }
        if (CollectionUtils.isEmpty(empPosOrgRelMap)) {
            return result;
        }
        // Display names of the revisetype combo items in the current locale, used as the first
        // placeholder of the summary text below.
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType("hpdi_emprevisedet");
        ComboProp property = (ComboProp) dataEntityType.getProperty("revisetype");
        List<ValueMapItem> comboItems = property.getComboItems();
        Map<String, String> comboNameMap = new HashMap<>(16);
        for (ValueMapItem comboItem : comboItems) {
            String value = comboItem.getValue();
            String name = comboItem.getName().getLocaleValue();
            comboNameMap.put(value, name);
        }
        empPosOrgRelMap.forEach((id, objectList) -> {
            if (CollectionUtils.isEmpty(objectList)) {
                return;
            }
            Map<String, Integer> countMap = new HashMap<>(16);
            for (DynamicObject tempObj : objectList) {
                String type = tempObj.getString("revisetype");
                // Counts details per revise type; ++exist returns the incremented count as the new
                // value.
                countMap.compute(type, (key, exist) -> {
                    if (exist == null) {
                        return 1;
                    } else {
                        return ++exist;
                    }
                });
            }
            if (CollectionUtils.isEmpty(countMap)) {
                return;
            }
            List<String> reviseMsg = new ArrayList<>(10);
            // Example: two details of one type and one of another give two lines, one with count 2
            // and one with count 1, each prefixed by the type's display name.
            countMap.forEach((type, count) ->
                reviseMsg.add(ResManager.loadKDString("{0}任职经历 {1}", "EmpInfoReviseHelper_1",
                    SWC_HPDI_BUSINESS, comboNameMap.get(type), count)));
            // Appended after any remote summary lines already stored for the same log, separated
            // by a line break.
            result.merge(id, reviseMsg.stream().collect(Collectors.joining(System.lineSeparator())),
                (exist, add) -> exist + System.lineSeparator() + add);
        });
        return result;
    }

    /**
     * 根据日志id，查询改变的字段
     *
     * @param reviseLogId 日志id
     * @return 改变的字段（key 为修订业务id）
     */
    @SuppressWarnings("unchecked")
    public Map<Long, Map<String, Object>> queryReviseFieldDetailMapByLogId(Long reviseLogId) {
        // A missing log row yields an empty map rather than an error.
        DynamicObject dynamicObject = queryReviseLogByLogId(reviseLogId);
        if (dynamicObject == null) {
            return Collections.emptyMap();
        }
        String msgContent = dynamicObject.getString("msgcenter.params");
        return queryReviseFieldDetailMapByMsgContent(msgContent);
    }

    /**
     * 根据消息中心-参数字段内容解析出来，修订的字段
     *
     * @param msgContent 参数字段内容
     * @return 解析的修订的数据
     */
    @SuppressWarnings("unchecked")
    private Map<Long, Map<String, Object>> queryReviseFieldDetailMapByMsgContent(String msgContent) {
        // Empty content yields an empty map. A failed service call becomes a KDBizException
        // carrying the error message, which is the type runEmpInfoReviseTask catches.
        if (SWCStringUtils.isEmpty(msgContent)) {
            return Collections.emptyMap();
        }
        Map<String, Object> msgMap = (Map<String, Object>) SerializationUtils.deSerializeFromBase64(msgContent);
        String entityNumber = MapUtils.getString(msgMap, "entityNumber");
        List<Long> reviseList = (List<Long>) MapUtils.getObject(msgMap, "reviserecordList", Collections.emptyList());
        ResponseDTO<Map<String, Object>> mapResponseDTO = queryReviseFieldDetail(entityNumber, reviseList);
        if (!mapResponseDTO.isSuccess()) {
            throw new KDBizException(mapResponseDTO.getErrorMsg());
        }
        return getReviseDetailMap(mapResponseDTO.getResult());
    }

    /**
     * 根据日志id，获取发生修订的hr字段
     *
     * @param reviseLogId 日志id
     * @return 修订字段
     */
    public Set<String> queryHrReviseFieldsByLogId(Long reviseLogId) {
        Map<Long, Map<String, Object>> result = queryReviseFieldDetailMapByLogId(reviseLogId);
        return getAllReviseFields(result);
    }

    /**
     * 根据明细id获取发生修订的hr字段
     *
     * @param reviseDetId 明细id
     * @return 发生变更的字段
     */
    public Set<String> queryHrReviseFieldsByDetId(Long reviseDetId) {
        Map<Long, Map<String, Object>> result = queryReviseFieldDetailMapByDetId(reviseDetId);
        return getAllReviseFields(result);
    }

    /**
     * 获取所有发生修订的字段
     *
     * @param result 调用接口返回的结果
     * @return 发生修订的字段
     */
    @SuppressWarnings("unchecked")
    public Set<String> getAllReviseFields(Map<Long, Map<String, Object>> result) {
        // Union of the reviseFields sets of all business objects, so a field changed in several
        // objects appears once.
        if (CollectionUtils.isEmpty(result)) {
            return Collections.emptySet();
        }
        Set<String> fields = new HashSet<>(16);
        result.forEach((boId, dataMap) ->
            fields.addAll((Set<String>)MapUtils.getObject(dataMap, "reviseFields", Collections.emptySet())));
        return fields;
    }

    /**
     * 根据明细ID解析修订字段
     *
     * @param reviseDetId 明细id
     * @return 调用接口返回的结果
     */
    @SuppressWarnings("unchecked")
    public Map<Long, Map<String, Object>> queryReviseFieldDetailMapByDetId(Long reviseDetId) {
        SWCDataServiceHelper detHelper = new SWCDataServiceHelper("hpdi_emprevisedet");
        // The detail's own msgcenter.params is parsed, so the result covers every business object
        // of that message, not only this detail's.
        DynamicObject detObject = detHelper.queryOriginalOne("id,msgcenter.params", reviseDetId);
        if (detObject == null) {
            return Collections.emptyMap();
        }
        String msgContent = detObject.getString("msgcenter.params");
        return queryReviseFieldDetailMapByMsgContent(msgContent);
    }

    /**
     * 查询修订的详情
     *
     * @param entityNumber 实体标识
     * @param idList       修订记录id
     * @return 返回查询的结果
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private ResponseDTO<Map<String, Object>> queryReviseFieldDetail(String entityNumber, List<Long> idList) {
        try {
            // Any exception becomes code "500" with its message; otherwise the result has code
            // "200" and the "data" map, or an empty map when data is absent.
            Map<String, Object> result = queryAndCompareReviseLog(entityNumber, idList);
            return new ResponseDTO("200", MapUtils.getMap(result, "data", Collections.emptyMap()), null);
        } catch (Exception ex) {
            LOGGER.info("[revise] queryReviseFieldDetail error.", ex);
            return new ResponseDTO("500", null, ex.getMessage());
        }
    }

    /**
     * 获取属性值
     *
     * @param object   实体对象
     * @param property 属性
     * @return 属性值
     */
    public Object getObjectValue(DynamicObject object, IDataEntityProperty property) {
        // A null value returns null without formatting. A basedata value yields the referenced id
        // as a string, and every other type is formatted by getDisplayValueByProp.
        Object value = property.getValue(object);
        if (value == null) {
            return null;
        }
        if (property instanceof BasedataProp) {
            return ((DynamicObject) value).getString("id");
        }
        return getDisplayValueByProp(object, property);
    }

    /**
     * 查询修订明细集合
     *
     * @param reviseId 修订日志id
     * @return <修订业务Id,明细id>
     */
    public Map<Long, Long> queryReviseDetMap(long reviseId) {
        DynamicObject[] dynamicObjects = queryReviseDetByLogId(Collections.singletonList(reviseId));
        if (dynamicObjects == null || dynamicObjects.length == 0) {
            return Collections.emptyMap();
        }
        Map<Long, Long> result = new HashMap<>(16);
        for (DynamicObject dynamicObject : dynamicObjects) {
            long detId = dynamicObject.getLong("id");
            long boId = dynamicObject.getLong("revisebo");
            // If two details share a revisebo, the one read later overwrites the earlier.
            result.put(boId, detId);
        }
        return result;
    }

    /**
     * 解析返回的修订详情
     *
     * @param reviseResult 修订结果数据
     * @return 解析返回的修订详情信息<修订业务Id,渲染信息>
     */
    @SuppressWarnings("unchecked")
    private Map<Long, Map<String, Object>> getReviseDetailMap(Map<String, Object> reviseResult) {
        // Builds, per business object, a map with reviseDesc and reviseReason lists, a
        // reviseFields set and a reviseShowValue table, plus the "_$" bookkeeping keys. The lists
        // grow across all log entries of the object and the set removes duplicates. The table and
        // the "_$" keys are overwritten per entry, so the last entry's type, ids and before/after
        // values remain.
        if (CollectionUtils.isEmpty(reviseResult)) {
            return Collections.emptyMap();
        }
        List<Map<String, Object>> reviseBoList = (List<Map<String, Object>>) MapUtils.getObject(reviseResult,
            "reviseBoList");
        if (CollectionUtils.isEmpty(reviseBoList)) {
            return Collections.emptyMap();
        }
        Map<Long, Map<String, Object>> result = new HashMap<>(16);
        String entityNumber = MapUtils.getString(reviseResult, "entityNumber");
        for (Map<String, Object> reviseBoMap : reviseBoList) {
            List<Map<String, Object>> reviseLogList = (List<Map<String, Object>>) MapUtils.getObject(reviseBoMap,
                "reviseLogList");
            if (CollectionUtils.isEmpty(reviseLogList)) {
                continue;
            }
            // Entries whose reviseLogList is empty are skipped before this point, so such a
            // business object gets no map at all.
            Long reviseBo = MapUtils.getLong(reviseBoMap, "reviseBo");
            Map<String, Object> tempResult = result.computeIfAbsent(reviseBo, item -> new HashMap<>());
            List<String> reviseDescList = (List<String>) tempResult.computeIfAbsent("reviseDesc",
                item -> new ArrayList<>(10));

            List<String> reviseReasonList = (List<String>) tempResult.computeIfAbsent("reviseReason",
                item -> new ArrayList<>(10));

            Set<String> reviseFields = (Set<String>) tempResult.computeIfAbsent("reviseFields",
                item -> new HashSet<>(16));
            Table<String, String, String> reviseShowValueTable = (Table<String, String, String>)
                tempResult.computeIfAbsent("reviseShowValue", item -> HashBasedTable.create());
            for (Map<String, Object> reviseLog : reviseLogList) {

                // 额外存储修订类型、修订前后id、业务id和实体标识
                tempResult.put("_$revisetype", MapUtils.getString(reviseLog, "reviseType"));
                tempResult.put("_$revisebeforeid", MapUtils.getLong(reviseLog, "reviseBefore"));
                tempResult.put("_$reviseboid", MapUtils.getLong(reviseLog, "reviseBo"));
                tempResult.put("_$reviseafterid", MapUtils.getLong(reviseLog, "reviseAfter"));
                // The entity number comes from the top level of the result, so every business
                // object carries the same value.
                tempResult.put("_$entitynumber", entityNumber);

                reviseDescList.addAll(getReviseDesc(reviseLog));
                reviseReasonList.addAll(getReviseReason(reviseLog));
                reviseFields.addAll(getReviseField(reviseLog));
                reviseShowValueTable.putAll(getReviseShowName(reviseLog));
            }
        }
        return result;
    }

    /**
     * 获取修订详情表中的，字段名对应的变更前后的值
     *
     * @param reviseLog 修订日志对象
     * @return 原始值 <修订字段,reviseBefore/reviseAfter,val>
     */
    @SuppressWarnings("unchecked")
    private Table<String, String, String> getReviseShowName(Map<String, Object> reviseLog) {
        // Rows are field names and the columns are "reviseBefore" and "reviseAfter", with missing
        // values stored as empty strings. Entries without a field name are skipped, and a later
        // entry for the same field overwrites the earlier one.
        Table<String, String, String> result = HashBasedTable.create();
        if (CollectionUtils.isEmpty(reviseLog)) {
            return result;
        }
        List<Map<String, Object>> reviseCompareLogList =
            (List<Map<String, Object>>) MapUtils.getObject(reviseLog,
                "reviseCompareLogList", Collections.emptyList());
        if (CollectionUtils.isEmpty(reviseCompareLogList)) {
            return result;
        }
        for (Map<String, Object> dataMap : reviseCompareLogList) {
            String reviseField = MapUtils.getString(dataMap, "reviseField");
            if (SWCStringUtils.isEmpty(reviseField)) {
                continue;
            }
            result.put(reviseField, "reviseBefore", MapUtils.getString(dataMap, "reviseValBefore", ""));
            result.put(reviseField, "reviseAfter", MapUtils.getString(dataMap, "reviseValAfter", ""));
        }
        return result;
    }

    @SuppressWarnings("unchecked")
    private List<String> getReviseField(Map<String, Object> reviseLog) {
        // May contain duplicates; getReviseDetailMap adds them to a set. A missing comparison list
        // gives an empty result.
        List<Map<String, Object>> reviseCompareLogList =
            (List<Map<String, Object>>) MapUtils.getObject(reviseLog,
                "reviseCompareLogList", Collections.emptyList());
        return reviseCompareLogList.stream()
            .map(item -> MapUtils.getString(item, "reviseField"))
            .filter(item -> SWCStringUtils.isNotEmpty(item)).collect(Collectors.toList());
    }

    /**
     * 获取修订原因
     *
     * @param reviseLog 修订日志对象
     * @return 修订原因
     */
    @SuppressWarnings("unchecked")
    private List<String> getReviseReason(Map<String, Object> reviseLog) {
        // Takes the name of each reason entry; entries without a name produce null elements, which
        // are kept.
        List<Map<String, Object>> reviseReasonList =
            (List<Map<String, Object>>) MapUtils.getObject(reviseLog,
                "reviseReason", Collections.emptyList());
        return reviseReasonList.stream()
            .map(item -> MapUtils.getString(item, "name"))
            .collect(Collectors.toList());
    }

    /**
     * 获取描述
     *
     * @param reviseLog 修订日志对象
     * @return 描述
     */
    @SuppressWarnings("unchecked")
    private List<String> getReviseDesc(Map<String, Object> reviseLog) {
        // Returns the description list as sent by the service, or an empty list when it is absent.
        return (List<String>) MapUtils.getObject(reviseLog, "reviseDesc", Collections.emptyList());
    }

    /**
     * 根据字段和实体获取显示的值
     */
    public String getDisplayValueByProp(DynamicObject dyn, IDataEntityProperty prop) {
        // A null property yields null; otherwise the result is chosen by the property's type.
        if (prop == null) {
            return null;
        }

        String propName = prop.getName();

        if (prop instanceof MuliLangTextProp) {
            ILocaleString val = dyn.getLocaleString(propName);
            return val.getLocaleValue();
        } else if (prop instanceof ComboProp) {
            ComboProp comboProp = (ComboProp) prop;
            // The stored value is passed to getItemByName and that result is returned.
            return dyn != null ? comboProp.getItemByName(dyn.getString(propName)) : null;
        } else if (prop instanceof BasedataProp) {
            BasedataProp basedataProp = (BasedataProp) prop;
            if (dyn != null) {
                DynamicObject propValue = dyn.getDynamicObject(propName);
                if (propValue != null) {
                    // Uses the basedata field's configured display property; an empty reference
                    // falls through to the generic return at the end.
                    return propValue.getString(basedataProp.getDisplayProp());
                }
            }
        } else if (prop instanceof MulBasedataProp) {
            // Names of the selected entries are joined with commas and no spaces.
            return dyn.getDynamicObjectCollection(prop).stream()
                .map(dy -> dy.getString("fbasedataid.name"))
                .collect(Collectors.joining(","));
        } else if (prop instanceof DateProp) {
            if (dyn != null) {
                if (dyn.getDate(propName) == null) {
                    return null;
                }
                String mask = ((DateTimeProp) prop).getMask();
                if (SWCStringUtils.isEmpty(mask)) {
                    // An empty mask defaults to year-month-day formatting.
                    mask = "yyyy-MM-dd";
                }
                return SWCDateTimeUtils.format(dyn.getDate(propName), mask);
            }
        } else if (prop instanceof DateTimeProp) {
            if (dyn != null) {
                if (dyn.getDate(propName) == null) {
                    return null;
                }
                String mask = ((DateTimeProp) prop).getMask();
                // Formats with the property's own mask and the time zone it reports for a null
                // argument.
                InteTimeZone timeZone = ((DateTimeProp) prop).getTimeZone(null);
                return SWCDateTimeUtils.format(dyn.getDate(propName), mask, timeZone.getTimeZone());
            }
        } else if (prop instanceof IntegerProp) {
            if (dyn != null) {
                return dyn.getString(propName);
            }
        } else if (prop instanceof DecimalProp) {
            // Example: 12.500 gives "12.5", and 100.00 gives "100", since stripTrailingZeros
            // yields 1E+2 and toPlainString avoids the exponent.
            return dyn.getBigDecimal(propName).stripTrailingZeros().toPlainString();
        } else if (prop instanceof BooleanProp) {
            Boolean value = (Boolean)prop.getValue(dyn);
            // Maps the flag to the localized yes or no text.
            if (value) {
                return ResManager.loadKDString("是", "EmpInfoReviseHelper_2", SWC_HPDI_BUSINESS);
            }
            return ResManager.loadKDString("否", "EmpInfoReviseHelper_3", SWC_HPDI_BUSINESS);
        }
        // Fallback for other property types, and for branches above that fell through because dyn
        // or the referenced object was null.
        return dyn != null ? dyn.getString(propName) : null;
    }
}
