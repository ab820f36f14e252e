/*
 * Turns a received collaboration message into a summary verify bill of entity hpdi_summaryvbill,
 * saves such bills, builds task center objects from bills, and reads bill data back when a task
 * runs. A caller checks isNeedVerified first. generateVerifyBill then gathers subscribed API data,
 * runs the collaboration rules and the task rule's verify check, and returns an unsaved bill plus
 * the rule engine data it kept. saveSummaryVerifyBills takes the "data" maps of those results and
 * saves them in one operation, and createCollaTaskFromVerifyBill turns given bills into task
 * center objects. getAllVerifyBillDataForTaskExecute and getBillFieldValues rebuild field values
 * from bills and trigger setups, while the remaining methods look up salary file versions through
 * the hsas service, load listener classes by group and parse numbers; the single instance from
 * getInstance has no fields of its own, so calls share only the static logger.
 */
package kd.swc.hpdi.business.msgreceive;

import com.google.common.collect.Table;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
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
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.Assert;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.swc.hpdi.business.basedata.SubApiSettingHelper;
import kd.swc.hpdi.business.basedata.TaskRuleHelper;
import kd.swc.hpdi.business.cloudcolla.HPDICloudCollaHelper;
import kd.swc.hpdi.business.factory.DataTransformServiceFactory;
import kd.swc.hpdi.business.service.DynamicObjectDataConvertService;
import kd.swc.hpdi.business.service.IDataConvertService;
import kd.swc.hpdi.common.constants.PayRollActGrpConstants;
import kd.swc.hpdi.common.entity.CollaResultEntity;
import kd.swc.hpdi.common.entity.CoreHRMessageContentEntity;
import kd.swc.hsbp.business.cloudcolla.verify.VerifyBillDataService;
import kd.swc.hsbp.business.cloudcolla.verify.event.IVerifyBillListener;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCJSONUtils;
import kd.swc.hsbp.common.util.SWCMServiceUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

import org.apache.commons.collections4.MapUtils;

/**
 * hpdi协同消息处理服务
 */
public class CollaMsgVerifyBillHelper {
    private final static Log LOGGER = LogFactory.getLog(CollaMsgVerifyBillHelper.class);

    /**
     * The constructor is private, so the only instance is the one held by Load.
     */
    private CollaMsgVerifyBillHelper() {

    }

    /**
     * The JVM initializes Load the first time getInstance reads INSTANCE, which creates the
     * instance lazily and exactly once without explicit locking.
     */
    private static class Load {
        private final static CollaMsgVerifyBillHelper INSTANCE = new CollaMsgVerifyBillHelper();
    }

    public static CollaMsgVerifyBillHelper getInstance() {
        return Load.INSTANCE;
    }

    /**
     * 是否需要生成核定单
     *
     * @param taskRule @Nonnull
     * @return 是否需要生成
     */
    public boolean isNeedVerified(DynamicObject taskRule) {
        // A missing or empty entry list counts as needing a bill; otherwise one entry with
        // ismanualverify set is enough, so entries [false, true] give true and [false, false] give
        // false.
        Assert.notNull(taskRule);
        DynamicObjectCollection entryEntity = taskRule.getDynamicObjectCollection("entryentity");
        if (CollectionUtils.isEmpty(entryEntity)) {
            return true;
        }
        for (DynamicObject entry : entryEntity) {
            if (entry.getBoolean("ismanualverify")) {
                return true;
            }
        }
        return false;
    }

    /**
     * 生成核定单
     *
     * @param taskRule        @Nonnull
     * @param msgReceiveObject @Nonnull
     * @param msgEntity       @Nonnull
     * @param bu              @Nonnull
     * @param executeSeq      @Nonnull
     * @return 核定单
     */
    public Map<String, Object> generateVerifyBill(DynamicObject taskRule,
                                                  DynamicObject msgReceiveObject,
                                                  CoreHRMessageContentEntity msgEntity, DynamicObject bu, int executeSeq) {
        // taskRule, msgReceiveObject and bu must be non-null; msgEntity is not checked here, but
        // it is read by every later step, so a null message fails no later than getRequestParam.
        Assert.notNull(taskRule);
        Assert.notNull(msgReceiveObject);
        Assert.isTrue(null != bu);
        // BU编码
        String buNumber = bu.getString("number");
        // 订阅编号
        String msgSubNo = msgReceiveObject.getString("msgsubno");
        // 获取订阅字段的配置
        Map<String, Object> paramMapByMsgSubNo = SubApiSettingHelper.getInstance().getParamMapByMsgSubNo(msgSubNo);
        // 抽取消息处理的方法
        HPDICollaMsgServiceHelper collaHelper = HPDICollaMsgServiceHelper.getInstance();
        // 调用消息订阅查询所需的API
        Map<String, List<Map<String, Object>>> apiResultData = collaHelper.getSubMsgApiData(msgSubNo, msgEntity, paramMapByMsgSubNo);
        // API返回值处理
        Map<String, Object> convertedApiResultData = collaHelper.apiResultProcessing(
                collaHelper.convertResultData(apiResultData, paramMapByMsgSubNo), msgEntity,
                (Map<Long, String>) paramMapByMsgSubNo.getOrDefault("apiIdNumberMap", Collections.emptyMap()));
        // 请求参数
        Map<String, Object> paramMap = getRequestParam(msgEntity, buNumber);
        // 调用规则引擎，根据消息内容来处理规则
        Map<String, Object> ruleEngineResult = collaHelper.callCollaRule(convertedApiResultData, paramMap,
                getVerifyCollaRuleIds(taskRule));
        // 获取影响消息范围内的规则以及配置
        Map<String, Object> taskRuleVerifyRangeResult = collaHelper.getTaskRuleVerifyRangeResult(convertedApiResultData, paramMap, taskRule);
        // The combined check reads both the rule engine output and the verify range output; its
        // map is read for success, msg, code and a data set of keys, and a false success stops the
        // method before any bill is built.
        Map<String, Object> calVerifyResult = TaskRuleHelper.getInstance().isAllVerifyAndExePreError(taskRule,
                ruleEngineResult, taskRuleVerifyRangeResult);
        Boolean success = (Boolean) calVerifyResult.get("success");
        Map<String, Object> result = new HashMap<>(16);
        // 规则引擎和计算核定的执行结果中有一项失败，则直接返回失败
        if (!success) {
            result.put("success", Boolean.FALSE);
            result.put("msg", calVerifyResult.get("msg"));
            return result;
        }
        Map<String, Object> param = new HashMap<>(16);
        // 组织消息日志序号
        param.put("executeSeq", executeSeq);
        param.put("apiResultData", apiResultData);
        param.put("apiIdNumberMap", paramMapByMsgSubNo.get("apiIdNumberMap"));
        // The same key set is used twice: it filters the rule engine data by key, and through
        // calVerifyResult it picks which task rule entries get a collaruleventry row, matched as
        // collaruletype plus separator plus collarule id.
        Set<String> calVerifyResultData = (Set<String>) calVerifyResult.get("data");
        param.put("calVerifyResult", calVerifyResult.get("data"));
        Map<String, Object> resultData = new HashMap<>(16);
        // 转换为核定单数据
        DynamicObject verifyBills = convertToVerifyBillData(taskRule, msgReceiveObject, msgEntity, bu, param);
        resultData.put("verifyBill", verifyBills);
        // verifyBill and ruleEngineData together form the per-bill map that saveSummaryVerifyBills
        // expects for each element of its list.
        resultData.put("ruleEngineData", calRuleEnginResultData((Map<String, Object>) ruleEngineResult.get("data"), calVerifyResultData));
        result.put("data", resultData);
        String resultCode = (String) calVerifyResult.get("code");
        // 规则引擎以及计算核定的错误码
        result.put("code", resultCode);
        result.put("success", Boolean.TRUE);
        return result;
    }

    /**
     * Keeps only the rule engine entries whose key is in the verify result set, e.g. data {a:1,
     * b:2} with set {b} gives {b:2}; a null or empty data map is returned unchanged, so null stays
     * null.
     */
    private Map<String, Object> calRuleEnginResultData(Map<String, Object> data, Set<String> calVerifyResultData) {
        LOGGER.info("[colla] calRuleEnginResultData data={},calVerifyResultData={}", data, calVerifyResultData);
        if (CollectionUtils.isEmpty(data)) {
            return data;
        }
        Map<String, Object> result = new HashMap<>(16);
        data.forEach((key, value) -> {
            if (calVerifyResultData.contains(key)) {
                result.put(key, value);
            }
        });
        LOGGER.info("[colla] calRuleEnginResultData result={}", result);
        return result;
    }


    /**
     * 获取请求参数
     *
     * @param msgEntity msgEntity
     * @param buNumber  buNumber
     * @return 参数
     */
    private static HashMap<String, Object> getRequestParam(CoreHRMessageContentEntity msgEntity, String buNumber) {
        // These keys form the request context handed to both the rule engine call and the verify
        // range check; the message goes in as a map through toMap.
        HashMap<String, Object> paramMap = new HashMap<>();
        paramMap.put("isInbound", msgEntity.getInbound());
        paramMap.put("flowType", msgEntity.getFlowType());
        paramMap.put("buNumber", buNumber);
        paramMap.put("effectTime", msgEntity.getEffectTime());
        paramMap.put("msgEntity", msgEntity.toMap());
        return paramMap;
    }

    private List<Map<String, Object>> getVerifyCollaRuleIds(DynamicObject taskRule) {
        // A null task rule gives an empty list, so the rule engine is then called with no rule
        // ids.
        if (taskRule == null) {
            return Collections.emptyList();
        }
        // No entries also gives an empty list, the same as when no entry is marked for manual
        // verify.
        DynamicObjectCollection entryEntity = taskRule.getDynamicObjectCollection("entryentity");
        if (CollectionUtils.isEmpty(entryEntity)) {
            return Collections.emptyList();
        }
        // Each manual-verify entry yields one map, which is empty when the rule type is blank or
        // the rule id is 0, and such empty maps stay in the list. Example: entries (manual, type
        // X, id 5), (manual, no type), (not manual) yield [{collaRuleId:5, collaRuleClass:X}, {}].
        return entryEntity.stream()
                .filter((item) -> item.getBoolean("ismanualverify"))
                .map((item -> {
                    long crId = item.getLong("collarule.id");
                    String crClass = item.getString("collaruletype");
                    Map<String, Object> tempMap = new HashMap<>(16);
                    // Both branches return tempMap, so this check only decides whether the two
                    // keys are filled.
                    if (!SWCStringUtils.isEmpty(crClass) && crId != 0) {
                        tempMap.put("collaRuleId", crId);
                        tempMap.put("collaRuleClass", crClass);
                        return tempMap;
                    }
                    return tempMap;
                })).collect(Collectors.toList());
    }

    private static DynamicObjectCollection getPayRollActgV(DynamicObject taskRule, DynamicObject summaryVerifyBill,
                                                           Set<Long> verifyIds) {
        // Rows are appended to the bill's own collaruleventry collection, and that same collection
        // is returned; an empty id set leaves it as it was.
        DynamicObjectCollection payRollActgV = summaryVerifyBill.getDynamicObjectCollection("collaruleventry");
        if (CollectionUtils.isEmpty(verifyIds)) {
            return payRollActgV;
        }
        // Every task rule entry is considered here, not only manual-verify ones; an entry matches
        // when its type plus separator plus rule id is in the set, e.g. type X and id 5 match X +
        // separator + 5, and two entries with the same key each add a row.
        List<DynamicObject> collect = taskRule.getDynamicObjectCollection("entryentity").stream()
                .filter(item -> verifyIds.contains(item.getString("collaruletype") + PayRollActGrpConstants.COLLA_RULE_ID_SEPERATOR + item.getLong("collarule.id")))
                .map(item -> item.getDynamicObject("collarule")).collect(Collectors.toList());
        if (CollectionUtils.isEmpty(collect)) {
            return payRollActgV;
        }
        for (DynamicObject dynamicObject : collect) {
            // A new empty entry of the bill's own entity type is made per matched rule, with
            // collarulevclass set to the rule object's entity name and collarulev set to the rule
            // object itself.
            DynamicObject entry = new SWCDataServiceHelper(summaryVerifyBill.getDynamicObjectType().getName())
                    .generateEmptyEntryDynamicObject(summaryVerifyBill, "collaruleventry");
            entry.set("collarulevclass", dynamicObject.getDataEntityType().getName());
            entry.set("collarulev", dynamicObject);
            payRollActgV.add(entry);
        }
        return payRollActgV;
    }

    private DynamicObject convertToVerifyBillData(DynamicObject taskRule,
                                                  DynamicObject msgReceiveObject,
                                                  CoreHRMessageContentEntity msgEntity, DynamicObject bu,
                                                  Map<String, Object> param) {
        // param is the map built by generateVerifyBill, so executeSeq, apiIdNumberMap,
        // apiResultData and calVerifyResult are read back with casts matching what was put there.
        Integer executeSeq = (Integer) param.get("executeSeq");
        Map<Long, String> apiIdNumberMap = (Map<Long, String>) param.get("apiIdNumberMap");
        Map<String, List<Map<String, Object>>> apiResultData = (Map<String, List<Map<String, Object>>>) param.get("apiResultData");
        HPDICollaMsgServiceHelper instance = HPDICollaMsgServiceHelper.getInstance();
        // 取雇员
        Map<String, Object> person = instance.getPerson(msgEntity.getPersonId(), apiResultData, apiIdNumberMap);
        // 取组织人力
        Map<String, Object> depEmp = instance.getDepemp(msgEntity.getDepempId(), apiResultData, apiIdNumberMap);
        // If the person or the depemp row is missing or empty, no bill is built and the
        // KDBizException stops generateVerifyBill.
        if (CollectionUtils.isEmpty(person) || CollectionUtils.isEmpty(depEmp)) {
            throw new KDBizException(ResManager.loadKDString("创建核定单时，未查找到关联自然人、组织人的数据。",
                    "CollaMsgVerifyBillHelper_1", "swc-hpdi-business"));
        }
        SWCDataServiceHelper orm = new SWCDataServiceHelper("hpdi_summaryvbill");
        // 生成核定单
        DynamicObject summaryVerifyBill = orm.generateEmptyDynamicObject();
        // Setting the id now means saveSummaryVerifyBills keeps it, since that step only assigns
        // ids to bills whose id is 0.
        summaryVerifyBill.set("id", ORM.create().genLongId("hpdi_summaryvbill"));
        // 审核状态
        summaryVerifyBill.set("auditstatus", "A");
        // 单据名称
        summaryVerifyBill.set("name", ResManager.loadKDString("{0}核定单",
                "CollaMsgVerifyBillHelper_2", "swc-hpdi-business",  msgReceiveObject.getString("name")));
        // 雇员
        summaryVerifyBill.set("personname", person.get("name"));
        // 工号
        summaryVerifyBill.set("empno", person.get("number"));
        //单据状态
        summaryVerifyBill.set("billstatus", "A");
        // 组织责任团队
        summaryVerifyBill.set("orgteam", depEmp.get("adminorg_id"));
        // 任职资格
        summaryVerifyBill.set("dutyworkrole", depEmp.get("dutyworkroles_id"));
        // 异动时间
        summaryVerifyBill.set("changetime", msgEntity.getEffectTime());
        // 流程类型
        summaryVerifyBill.set("flowtype", msgEntity.getFlowType());
        // 订阅接收日志
        summaryVerifyBill.set("orgmsgrecvcenter", msgReceiveObject.getPkValue());
        String taskArrangeClass = taskRule.getDataEntityType().getName();
        // The bill unit goes into org when the task rule's entity name is hpdi_taskrule, compared
        // without case, and into morg for any other task rule entity.
        if ("hpdi_taskrule".equalsIgnoreCase(taskArrangeClass)) {
            summaryVerifyBill.set("org", bu);
        } else {
            summaryVerifyBill.set("morg", bu);
        }
        // This is the same entity name as taskArrangeClass; stored as taskarrangeclass, it is what
        // createCollaTaskFromVerifyBill later groups bills by for its lookup.
        String taskRuleClass = taskRule.getDataEntityType().getName();
        // 任务规则
        summaryVerifyBill.set("taskarrangeclass", taskRule.getDataEntityType().getName());
        summaryVerifyBill.set("taskarrange", taskRule);
        // taskarrangev gets the task rule's sourcevid, so the bill points at both the task rule
        // and that version id.
        summaryVerifyBill.set("taskarrangev", taskRule.getLong("sourcevid"));
        // 工资核算规则分组
        summaryVerifyBill.set("collaruleventry", getPayRollActgV(taskRule, summaryVerifyBill, (Set<Long>) param.get("calVerifyResult")));
        // 协同任务类型
        summaryVerifyBill.set("collataskclass", HPDICloudCollaHelper.getInstance().matchCollaTaskNumber(taskRuleClass));
        // These fields take the message's version ids, while createCollaTaskFromVerifyBill later
        // reads their boid values.
        summaryVerifyBill.set("person", msgEntity.getPersonVId());
        summaryVerifyBill.set("employee", msgEntity.getEmployeeVId());
        summaryVerifyBill.set("depemp", msgEntity.getDepempVId());
        summaryVerifyBill.set("cmpemp", msgEntity.getComempVId());
        // 消息动作
        summaryVerifyBill.set("action", msgReceiveObject.get("msgaction"));
        // 组织消息日志序号
        summaryVerifyBill.set("executeseq", executeSeq);
        // creator is the user of the current request context.
        summaryVerifyBill.set("creator", RequestContext.get().getCurrUserId());
        return summaryVerifyBill;
    }

    /**
     * 调用保存方法
     *
     * @param verifyBills bills
     * @return OperationResult
     */
    private OperationResult invokeVerifyBillSaveOp(List<DynamicObject> verifyBills, Map<Long, Map<String, Map<String, Object>>> ruleEngineResults) {
        // All bills go through one "save" operation on hpdi_summaryvbill; the rule engine map,
        // keyed by bill id, is serialized to a Base64 string and attached as the operate option
        // variable ruleEngineResults, where the operation's handlers can read it.
        OperateOption operateOption = OperateOption.create();
        operateOption.setVariableValue("ruleEngineResults", SerializationUtils.serializeToBase64(ruleEngineResults));
        return OperationServiceHelper.executeOperate("save", "hpdi_summaryvbill",
                verifyBills.toArray(new DynamicObject[0]), operateOption);
    }

    /**
     * 保存核定单
     *
     * @param verifyBills verifyBills，为空时直接返回。
     */
    public void saveSummaryVerifyBills(List<Map<String, Object>> verifyBills) {
        // The incoming list is logged as JSON before the empty check, so a serialization failure
        // becomes a RuntimeException that stops the save even for an empty list.
        try {
            LOGGER.info("[colla] saveSummaryVerifyBills verifyBills = {}", SWCJSONUtils.toString(verifyBills));
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        if (CollectionUtils.isEmpty(verifyBills)) {
            return;
        }
        // 后置处理器need
        Map<Long, Map<String, Map<String, Object>>> opData = new HashMap<>(verifyBills.size());
        List<DynamicObject> verifyBillList = new ArrayList<>(verifyBills.size());
        // One id is generated per list slot even if some bills already have ids, and slot i uses
        // ids[i] only when bill i has id 0. Example: three bills where the second already has id
        // 77 keep 77 and take ids[0] and ids[2], leaving ids[1] unused.
        long[] ids = ORM.create().genLongIds("hpdi_summaryvbill", verifyBills.size());
        for (int i = 0; i < verifyBills.size(); i++) {
            Map<String, Object> verifyBillMap = verifyBills.get(i);
            // Each list element is the "data" map from a successful generateVerifyBill result,
            // with keys verifyBill and ruleEngineData.
            DynamicObject tempBill = (DynamicObject) verifyBillMap.get("verifyBill");
            long billId = tempBill.getLong("id");
            if (billId == 0L) {
                tempBill.set("id", ids[i]);
                billId = ids[i];
            }
            Map<String, Map<String, Object>> ruleEngineData = (Map<String, Map<String, Object>>) verifyBillMap.get("ruleEngineData");
            // Bills sharing an id would overwrite each other's rule engine data here, since the
            // map keeps one value per id.
            opData.put(billId, ruleEngineData);
            verifyBillList.add(tempBill);
        }
        // 执行保存
        OperationResult operationResult = invokeVerifyBillSaveOp(verifyBillList, opData);
        if (operationResult.isSuccess()) {
            return;
        }
        // On failure the thrown message is either the joined validation messages, used only when
        // the operation message is blank, or the operation message alone; e.g. errors "a" and "b"
        // with a blank message give "a", line separator, "b", and a message "m" gives "m". If both
        // are empty the exception carries an empty message.
        List<IOperateInfo> errorInfo = operationResult.getAllErrorOrValidateInfo();
        String message = operationResult.getMessage();
        StringBuilder msg = new StringBuilder();
        if (!CollectionUtils.isEmpty(errorInfo) && SWCStringUtils.isEmpty(message)) {
            // Joining keeps the error list's order even on a parallel stream, because collect
            // respects encounter order.
            msg.append(errorInfo.parallelStream()
                    .map(IOperateInfo::getMessage)
                    .collect(Collectors.joining(System.lineSeparator())));
        }
        if (SWCStringUtils.isNotEmpty(message)) {
            if (SWCStringUtils.isNotEmpty(msg.toString())) {
                msg.append(System.lineSeparator());
            }
            msg.append(message);
        }
        throw new KDBizException(msg.toString());
    }

    /**
     * 根据核定单生成执行任务
     *
     * @param sumVerifyBills @Nonnull
     * @return 任务执行结果
     */
    public CollaResultEntity<String> createCollaTaskFromVerifyBill(DynamicObject[] sumVerifyBills) {
        // Null or empty input succeeds with null data and creates no tasks.
        if (sumVerifyBills == null || sumVerifyBills.length == 0) {
            return new CollaResultEntity<String>().success(null);
        }
        // Task rule ids and their version ids are gathered into one set per entity name, so the
        // lookup below gets both kinds of id in one call; e.g. a bill of class C with taskarrange
        // 10 and taskarrangev 11 gives {C: {10, 11}}. Bills without a class add nothing.
        Map<String, Set<Long>> taskArrangeIdMap = new HashMap<>(16);
        for (DynamicObject sumVerifyBill : sumVerifyBills) {
            String ruleClass = sumVerifyBill.getString("taskarrangeclass");
            if (SWCStringUtils.isEmpty(ruleClass)) {
                continue;
            }
            long vid = sumVerifyBill.getLong("taskarrangev.id");
            if (vid != 0L) {
                Set<Long> ids = taskArrangeIdMap.computeIfAbsent(ruleClass, (item) -> new HashSet<>(16));
                ids.add(vid);
            }
            long id = sumVerifyBill.getLong("taskarrange.id");
            if (id != 0L) {
                Set<Long> ids = taskArrangeIdMap.computeIfAbsent(ruleClass, (item) -> new HashSet<>(16));
                ids.add(id);
            }
        }
        // The returned table is keyed by entity name and id, which is how each bill finds its task
        // rule and its version below.
        Table<String, Long, DynamicObject> crTable = HPDICloudCollaHelper.getInstance().queryMultiClassObject(taskArrangeIdMap);
        TaskCenterCreateAsyncHelper taskCenterCreateAsyncHelper = TaskCenterCreateAsyncHelper.getInstance();
        List<DynamicObject> taskCenters = new ArrayList<>(sumVerifyBills.length);
        // A bill is skipped without error when it has no class, no task rule id, or a task rule
        // the lookup did not return, so fewer tasks than bills may be built.
        for (int i = 0; i < sumVerifyBills.length; i++) {
            DynamicObject bill = sumVerifyBills[i];
            String taskArrangeClass = bill.getString("taskarrangeclass");
            if (SWCStringUtils.isEmpty(taskArrangeClass)) {
                continue;
            }
            long taskArrangeId = bill.getLong("taskarrange.id");
            if (taskArrangeId == 0L) {
                continue;
            }
            DynamicObject taskArrange = crTable.get(taskArrangeClass, taskArrangeId);
            if (null == taskArrange) {
                continue;
            }
            // executeType is fixed to auto for every task built here.
            Map<String, Object> fieldDataMap = new HashMap<>(16);
            // 执行类型，自动
            fieldDataMap.put("executeType", "auto");
            // 执行序号
            fieldDataMap.put("executeSeq", bill.getInt("executeseq"));
            // 异动时间
            fieldDataMap.put("changeTime", bill.getDate("changetime"));
            // 流程类型
            fieldDataMap.put("flowType", bill.get("flowtype"));
            // 组织责任团队
            fieldDataMap.put("orgTeam", bill.get("orgteam"));
            // 任职资格
            fieldDataMap.put("dutyWorkRole", bill.get("dutyworkrole"));
            long taskArrangeVid = bill.getLong("taskarrangev.id");
            // Employee, person, depemp and cmpemp are passed by their boid, not by the version ids
            // the bill stores.
            fieldDataMap.put("employeeId", bill.getLong("employee.boid"));
            fieldDataMap.put("personId", bill.getLong("person.boid"));
            fieldDataMap.put("depempId", bill.getLong("depemp.boid"));
            fieldDataMap.put("cmpempId", bill.getLong("cmpemp.boid"));
            fieldDataMap.put("taskArrange", taskArrange);
            // With no version id the task rule itself stands in as its version; otherwise the
            // version comes from the same table and is null if the lookup did not return it.
            fieldDataMap.put("taskArrangeV", taskArrangeVid == 0L ? taskArrange : crTable.get(taskArrangeClass, taskArrangeVid));
            // The message receive log is the bill's orgmsgrecvcenter, which
            // convertToVerifyBillData fills with the receive record's primary key.
            fieldDataMap.put("msgReceiveLog", bill.get("orgmsgrecvcenter"));
            // The task's bu is the task rule's createorg, not the org or morg set on the bill.
            fieldDataMap.put("bu", taskArrange.get("createorg"));
            fieldDataMap.put("verifyBill", bill);
            // Task centers are collected here and saved together in one saveTaskManagement call,
            // whose result is returned.
            DynamicObject taskCenter = taskCenterCreateAsyncHelper.generateTaskCenter(fieldDataMap);
            taskCenters.add(taskCenter);
        }
        // If every bill was skipped, success with null data is returned and nothing is saved.
        if (CollectionUtils.isEmpty(taskCenters)) {
            return new CollaResultEntity<String>().success(null);
        }
        return taskCenterCreateAsyncHelper.saveTaskManagement(taskCenters);
    }

    /**
     * 取所有核定单的字段数据
     *
     * @param taskCenterId 任务中心id
     * @return 所有核定单的数据
     */
    public Map<String, Object> getAllVerifyBillDataForTaskExecute(long taskCenterId) {
        // 应用编码、应用数据
        Map<String, Map<String, Object>> allRelVerifyBillData = VerifyBillDataService.getInstance().getAllRelVerifyBillByTaskId(taskCenterId);
        // Null, not an empty map, is returned when the task has no related bills or when none of
        // their trigger ids matched a trigger.
        if (CollectionUtils.isEmpty(allRelVerifyBillData)) {
            return null;
        }
        Map<Long, DynamicObject> triggers = getTriggers(allRelVerifyBillData);
        if (triggers == null) {
            return null;
        }

        // The result mixes two kinds of values: each biz object number maps to a list of objects
        // built from the entries, and each sub-entry field that is not a property of that object
        // maps straight to its string value.
        Map<String, Object> result = new HashMap<>(16);
        allRelVerifyBillData.forEach((app, data) -> {
            // 相关配置
            String formId = (String) data.get("formId");
            // The summary bill itself is skipped; only the other apps' bills with a non-empty
            // entryentity contribute.
            if ("hpdi_summaryvbill".equalsIgnoreCase(formId)) {
                return;
            }
            DynamicObject verifyBill = (DynamicObject) data.get("dataObject");
            if (verifyBill == null) {
                return;
            }
            DynamicObjectCollection entryEntity = verifyBill.getDynamicObjectCollection("entryentity");
            if (CollectionUtils.isEmpty(entryEntity)) {
                return;
            }
            // 核定单->多少数据，一个entry生成一份数据
            for (DynamicObject entry : entryEntity) {
                long trigger = entry.getLong("triggercolla.id");
                String bizObject = entry.getString("bizobject.id");
                // Entries without a biz object are skipped and add no object to the result.
                if (SWCStringUtils.isEmpty(bizObject)) {
                    continue;
                }
                // 目标对象需要手动核定。。
                MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(bizObject);
                DataEntityPropertyCollection properties = dataEntityType.getProperties();
                // 触发器
                DynamicObject triggerObject = triggers.get(trigger);
                // 手工变更数据，变更的数据在子分录
                DynamicObjectCollection subEntryEntity = entry.getDynamicObjectCollection("subentryentity");
                // 变更规则
                SWCDataServiceHelper orm = new SWCDataServiceHelper(bizObject);
                // A fresh empty object of the biz object's entity type is made for every entry and
                // added to that entity's list before its sub entries are read, so an entry with no
                // sub entries still adds an empty object.
                DynamicObject ruleObject = orm.generateEmptyDynamicObject();
                List<DynamicObject> reuleObjects = (List<DynamicObject>) result.get(bizObject);
                if (reuleObjects == null) {
                    reuleObjects = new ArrayList<>();
                    result.put(bizObject, reuleObjects);
                }
                reuleObjects.add(ruleObject);
                if (CollectionUtils.isEmpty(subEntryEntity)) {
                    continue;
                }
                for (DynamicObject subEntry : subEntryEntity) {
                    String fieldNumber = subEntry.getString("fieldnumber");
                    String fieldValue = subEntry.getString("fieldvalue");
                    IDataEntityProperty property = properties.get(fieldNumber);
                    // 允许为空，为空时，自定义字段
                    if (property == null) {
                        // A field that is not a property of the entity is stored at the top level
                        // under the entity number plus "_" plus the field, unless the field
                        // already starts with the entity number; e.g. for entity B, field f
                        // becomes B_f while field Bx stays Bx. The last entry to write a key wins.
                        result.put(fieldNumber.startsWith(bizObject) ? fieldNumber : bizObject + "_" + fieldNumber, fieldValue);
                        continue;
                    }
                    // Conversion is picked by the property's type name: a
                    // DynamicObjectDataConvertService on a basedata property converts the value
                    // against the referenced base entity, no service means the raw string is set,
                    // and any other service converts the string alone.
                    if (properties.containsKey(fieldNumber)) {
                        IDataConvertService service = DataTransformServiceFactory.getService(property.getPropertyType().getTypeName());
                        DynamicProperty prop = dataEntityType.getProperty(fieldNumber);
                        if (service instanceof DynamicObjectDataConvertService && prop instanceof BasedataProp) {
                            ruleObject.set(fieldNumber, service.convert(((BasedataProp) prop).getBaseEntityId(), fieldValue));
                        } else if (service == null) {
                            ruleObject.set(fieldNumber, fieldValue);
                        }else {
                            ruleObject.set(fieldNumber, service.convert(fieldValue));
                        }
                    }

                }
            }
        });
        return result;
    }

    private static Map<Long, DynamicObject> getTriggers(Map<String, Map<String, Object>> allRelVerifyBillData) {
        // Trigger ids are gathered from the entryentity of every related data object, with no form
        // skipped, and may repeat or be 0; the query decides which of them exist.
        List<Long> allTrigger = new ArrayList<>(16);
        allRelVerifyBillData.forEach((app, data) -> {
            DynamicObject dataObject = (DynamicObject) data.get("dataObject");
            if (dataObject == null) {
                return;
            }
            List<Long> tempTriggerIds = dataObject.getDynamicObjectCollection("entryentity").stream().map((item) -> {
                return item.getLong("triggercolla.id");
            }).collect(Collectors.toList());
            if (!CollectionUtils.isEmpty(tempTriggerIds)) {
                allTrigger.addAll(tempTriggerIds);
            }
        });
        List<DynamicObject> triggerDataList = DataSyncMsgHelper.getInstance().queryCollaTriggerData(allTrigger);
        // A null return, rather than an empty map, tells the caller that no trigger was found.
        if (CollectionUtils.isEmpty(triggerDataList)) {
            return null;
        }
        // toMap without a merge function throws IllegalStateException if the query returns two
        // rows with the same id.
        return triggerDataList.stream().collect(Collectors.toMap((item) -> item.getLong("id"), Function.identity()));
    }


    /**
     * 获取字段数据,格式为 核定单id->{trigger id->{字段名称->字段值}}
     *
     * @param ruleEngineResults 核定单id->规则引擎的结果
     */
    public Map<Long, Map<Long, Map<String, Object>>> getBillFieldValues(Map<Long, Map<String, Object>> ruleEngineResults) {
        // Null or empty input gives an empty map without any query.
        if (CollectionUtils.isEmpty(ruleEngineResults)) {
            return Collections.emptyMap();
        }
        //  存储所有的collaruleid
        List<String> collaRuleIds = new ArrayList<>(10);
        // The keys of each bill's map are the colla rule string ids; all of them are collected,
        // with repeats, so the rules are queried in one call.
        ruleEngineResults.forEach((billId, ruleEngineDataList) -> {
            if (CollectionUtils.isEmpty(ruleEngineDataList)) {
                return;
            }
            ruleEngineDataList.forEach((collaRuleId, ruleResult) -> {
                collaRuleIds.add(collaRuleId);
            });
        });
        if (CollectionUtils.isEmpty(collaRuleIds)) {
            return Collections.emptyMap();
        }
        List<DynamicObject> collaRules = DataSyncMsgHelper.getInstance().queryCollaRuleData(collaRuleIds);
        // The call fails only when no rule at all is found; rules that are missing from a partial
        // result later find no trigger set and are skipped.
        if (CollectionUtils.isEmpty(collaRules)) {
            throw new KDBizException(ResManager.loadKDString("未找到关联的协作规则，请检查协作规则配置。", "CollaMsgVerifyBillHelper_5",
                    "swc-hpdi-business"));
        }
        // 获得协作规则对应的trigger
        Map<Long, Set<Long>> triggerIds = collaRules.stream()
                .collect(Collectors.toMap((collRule) -> collRule.getLong("id"),
                        (collRule) -> collRule.getDynamicObjectCollection("entryentity")
                                .stream()
                                .map(item -> item.getDynamicObject("payrollact"))
                                .flatMap(item -> item.getDynamicObjectCollection("entryentity").stream())
                                .map((item) -> item.getLong("triggercolla.id"))
                                .filter((triggerId) -> triggerId != 0)
                                .collect(Collectors.toSet()), (k1, k2) -> k1));
        List<Long> allTrigger = new ArrayList<>(16);
        triggerIds.forEach((key, value) -> {
            if (!CollectionUtils.isEmpty(value)) {
                allTrigger.addAll(value);
            }
        });
        // All trigger ids are queried in one call against hsbs_triggercolla, and an unsuccessful
        // result stops the call with a KDBizException.
        Map<String, Object> triggerResult = HPDICloudCollaHelper.getInstance().queryCollaDataByIds("hsbs_triggercolla", allTrigger, Boolean.FALSE);
        if (!(boolean) triggerResult.get("success")) {
            throw new KDBizException(ResManager.loadKDString("未找到关联的协作操作，请检查协作规则配置。", "CollaMsgVerifyBillHelper_4",
                    "swc-hpdi-business"));
        }
        List<DynamicObject> triggerDataList = (List<DynamicObject>) triggerResult.get("data");
        // 筛选无需强制字段映射的触发器
        Map<Long, DynamicObject> mustFieldMapData = triggerDataList.stream()
                .filter(item -> !item.getBoolean("ismustfieldmapping"))
                .collect(Collectors.toMap((item) -> item.getLong("id"), Function.identity()));
        Map<Long, Map<Long, Map<String, Object>>> finalDataMap = getFinalDataMap(ruleEngineResults, triggerIds, mustFieldMapData);
        return finalDataMap;
    }

    private Map<Long, Map<Long, Map<String, Object>>> getFinalDataMap(Map<Long, Map<String, Object>> ruleEngineResults,
                                                                      Map<Long, Set<Long>> triggerIds,
                                                                      Map<Long, DynamicObject> mustFieldMapData) {
        // For each bill and each rule key, the key is parsed for collaRuleId (0 when absent), and
        // every trigger of that rule found in the filtered trigger map gets one field-data map
        // holding objectValues, exeParams, cardType "1", objectNumber and appNumber.
        if (CollectionUtils.isEmpty(ruleEngineResults)) {
            return Collections.emptyMap();
        }
        // 核定单id->{trigger id->字段数据}结构的数据，用于确定需要保存的数据
        Map<Long, Map<Long, Map<String, Object>>> finalDataMap = new HashMap<>(16);
        ruleEngineResults.forEach((billId, collaRuleResult) -> {
            if (CollectionUtils.isEmpty(collaRuleResult)) {
                return;
            }
            collaRuleResult.forEach((collaRuleStringId, ruleEngineData) -> {
                // 核定单对应多少个rule，一个rule一份数据
                Long collaRuleId = MapUtils.getLong(HPDICloudCollaHelper.getInstance().parseCollaRule(collaRuleStringId),
                        "collaRuleId", 0L);
                // 取核定单的某根数据-得到实体=>实体数据的结构
                Map<String, Object> ruleEngineDataMap = (Map<String, Object>) ((Map<String, Object>) ruleEngineData).get("data");
                Set<Long> triggerIdSet = triggerIds.get(collaRuleId);
                // A rule with no trigger set adds nothing for this bill.
                if (CollectionUtils.isEmpty(triggerIdSet)) {
                    return;
                }
                Map<Long, Map<String, Object>> fieldMap = new HashMap<>(16);
                for (Long triggerId : triggerIdSet) {
                    DynamicObject trigger = mustFieldMapData.get(triggerId);
                    if (trigger == null) {
                        continue;
                    }
                    String entityObjectNumber = trigger.getString("entityobject.number");
                    String bizAppNumber = trigger.getString("bizapp.number");
                    DynamicObjectCollection paramEntryEntity = trigger.getDynamicObjectCollection("paramentryentity");
                    DynamicObjectCollection exeParamEntryEntity = trigger.getDynamicObjectCollection("exeparamentryentity");
                    Map<String, Object> tempMap = new HashMap<>(paramEntryEntity.size() + exeParamEntryEntity.size());
                    if (!CollectionUtils.isEmpty(paramEntryEntity)) {
                        // objectValues read each paramentryentity fieldkey off the object stored
                        // under the trigger's entity number.
                        DynamicObject dynamicObject = (DynamicObject) ruleEngineDataMap.get(entityObjectNumber);
                        tempMap.put("objectValues", paramEntryEntity.stream().map(item -> {
                            String fieldKey = item.getString("fieldkey");
                            Map<String, Object> filedNameValueMap = new HashMap<>(2);
                            filedNameValueMap.put("fieldNumber", fieldKey);
                            filedNameValueMap.put("fieldValue", dynamicObject.get(fieldKey));
                            return filedNameValueMap;
                        }).collect(Collectors.toList()));
                    }

                    if (!CollectionUtils.isEmpty(exeParamEntryEntity)) {
                        tempMap.put("exeParams", exeParamEntryEntity.stream().map(item -> {
                            // exeParams keys join the entity number and pfieldkey with '_', so
                            // entity E with pfieldkey k reads E_k; a missing key just gives a null
                            // value.
                            String fieldKey = entityObjectNumber + '_' + item.getString("pfieldkey");
                            Object value = ruleEngineDataMap.get(fieldKey);
                            Map<String, Object> filedNameValueMap = new HashMap<>(2);
                            filedNameValueMap.put("fieldNumber", fieldKey);
                            filedNameValueMap.put("fieldValue", value);
                            return filedNameValueMap;
                        }).collect(Collectors.toList()));

                    }
                    // 卡片类型
                    tempMap.put("cardType", "1");
                    tempMap.put("objectNumber", entityObjectNumber);
                    tempMap.put("appNumber", bizAppNumber);
                    fieldMap.put(triggerId, tempMap);
                }
                // A bill's triggers from several rules are merged into one map, and a trigger
                // shared by two rules keeps the data of the rule processed last.
                Map<Long, Map<String, Object>> dataMap = finalDataMap.get(billId);
                if (CollectionUtils.isEmpty(dataMap)) {
                    finalDataMap.put(billId, fieldMap);
                } else {
                    dataMap.putAll(fieldMap);
                }
            });
        });
        return finalDataMap;
    }

    /**
     * 获取人员薪资档案版本
     *
     * @param depEmpId   人员id
     * @param changeDate 异动时间
     * @return 档案版本
     */
    public DynamicObject getExistSalaryFile(Long depEmpId, Date changeDate) {
        // Sends one condition to the hsas ISalaryFileService.matchSalaryFile service: this depemp,
        // an end date of changeDate and the statuses A, B and C.
        List<Map<String, Object>> params = new ArrayList<>(10);
        Map<String, Object> firstParam = new HashMap<>();
        firstParam.put("depEmpId", depEmpId);
        firstParam.put("endDate", changeDate);
        firstParam.put("status", Arrays.asList("A", "B", "C"));
        params.add(firstParam);

        List<Map<String, Object>> result = (List<Map<String, Object>>) SWCMServiceUtils.invokeSWCService("hsas",
                "ISalaryFileService", "matchSalaryFile", new Object[]{params});
        // No result or a row count of 0 gives null; otherwise the first matched version is
        // returned, so the service's order decides which one.
        if (CollectionUtils.isEmpty(result)) {
            return null;
        }
        Map<String, Object> objectMap = result.get(0);
        Integer queryRowCount = (Integer) objectMap.get("queryRowCount");
        if (queryRowCount == 0) {
            return null;
        }
        List<DynamicObject> objects = (List<DynamicObject>) objectMap.get("matchSalaryFileVers");
        return objects.get(0);
    }


    /**
     * 获取人员薪资福利档案
     *
     * @param condition 查询条件
     * @return 薪资档案汇总
     */
    public Map<String, DynamicObject> getExistSalaryFile(List<Map<String, Object>> condition) {
        // Empty conditions give an empty map without calling the service.
        if (CollectionUtils.isEmpty(condition)) {
            return Collections.emptyMap();
        }
        List<Map<String, Object>> queryResult = (List<Map<String, Object>>) SWCMServiceUtils
                .invokeSWCService("hsas",
                        "ISalaryFileService", "matchSalaryFile", new Object[]{condition});
        if (CollectionUtils.isEmpty(queryResult)) {
            return Collections.emptyMap();
        }
        Map<String, DynamicObject> result = new HashMap<>(16);
        // Each response row with a non-zero count and a non-empty version list contributes its
        // first version, keyed by depEmpId + "#" + endDate in milliseconds as read from the row,
        // e.g. depemp 100 with an end date at 1000 ms gives "100#1000"; later rows with the same
        // key replace earlier ones.
        for (Map<String, Object> objectMap : queryResult) {
            Integer queryRowCount = (Integer) objectMap.get("queryRowCount");
            if (queryRowCount == 0) {
                continue;
            }
            List<DynamicObject> objects = (List<DynamicObject>) objectMap.get("matchSalaryFileVers");
            if (CollectionUtils.isEmpty(objects)) {
                continue;
            }
            Long depEmpId = (Long) objectMap.get("depEmpId");
            Date endData = (Date) objectMap.get("endDate");
            DynamicObject object = objects.get(0);
            result.put(depEmpId + "#" + endData.getTime(), object);
        }
        return result;
    }

    /**
     * 根据分组配置，查询监听器
     *
     * @param groupName 分组名称
     * @return 监听器
     */
    public List<IVerifyBillListener> queryListenerByGroupConfig(String groupName) {
        // A blank group name, or a group with no config rows, gives an empty list.
        if (SWCStringUtils.isEmpty(groupName)) {
            return Collections.emptyList();
        }
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hpdi_verifybillconfig");
        // Config rows of hpdi_verifybillconfig whose group equals groupName are read, and
        // listeners are built in the order the rows come back.
        DynamicObject[] groups = helper.queryOriginalArray("group,formid,cloudnumber,appnumber,verifyapp,servicename",
                new QFilter[]{new QFilter("group", "=", groupName)});
        if (groups == null || groups.length == 0) {
            return Collections.emptyList();
        }
        List<IVerifyBillListener> result = new ArrayList<>(10);
        // A class that cannot be loaded or instantiated fails the query, so no bus is built with
        // listeners missing. Each listener class needs a public no-argument constructor.
        try {
            for (DynamicObject group : groups) {
                // Rows without a service name are skipped, and the name is trimmed before the
                // class is loaded.
                String serviceName = group.getString("servicename");
                if (SWCStringUtils.isEmpty(serviceName)) {
                    continue;
                }
                // A class that loads but does not implement IVerifyBillListener raises
                // ClassCastException here, which the catch below does not handle.
                IVerifyBillListener plugin = (IVerifyBillListener) Class.forName(serviceName.trim()).newInstance();
                result.add(plugin);
            }
        } catch (InstantiationException | IllegalAccessException | ClassNotFoundException ex) {
            LOGGER.error("[colla] queryListenerByGroupConfig error.", ex);
            // The wrapping exception carries an empty error code and the original exception's
            // message.
            throw new KDBizException(ex, new ErrorCode("", ex.getMessage()));
        }
        return result;
    }

    /**
     * 解析long
     *
     * @param data 数据
     * @return 数值long
     */
    public Long parseToLong(Object data) {
        // Null, an empty string, or text that Long.valueOf rejects after trimming all give 0, so a
        // real 0 cannot be told apart from them; e.g. " 42 " gives 42, while "4.2" and "abc" give
        // 0.
        if (data == null) {
            return 0L;
        }
        String temp = data.toString();
        if (SWCStringUtils.isEmpty(temp)) {
            return 0L;
        }
        try {
            return Long.valueOf(temp.trim());
        } catch (Exception exception) {
            return 0L;
        }
    }

    /**
     * 错误提示
     *
     * @return tips
     */
    public String getErrorTips() {
        // Returns the localized generic error text stored under resource key
        // CollaMsgVerifyBillHelper_3 in swc-hpdi-business.
        return ResManager.loadKDString("操作出现异常，请联系系统管理员。", "CollaMsgVerifyBillHelper_3",
                "swc-hpdi-business");
    }
}
