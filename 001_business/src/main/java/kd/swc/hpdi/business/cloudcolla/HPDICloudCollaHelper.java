/*
 * Serves the payroll cloud-collaboration module from one shared, stateless instance. Form helpers
 * copy the preset flag of chosen collaboration tasks into entry rows, and a mapping step works out
 * whether each payroll action has a mandatory field. callCollaRule loads collaboration rules by
 * entity and id, runs each through the rule engine and turns the raw engine output into per-rule
 * field data, and fails a rule when its precondition rules did not return success.
 * executeCloudCollaTask first rejects ledger rows that depend on unfinished flow-mode tasks, then
 * runs the remaining rows in order, passing each row's returned data on to the next. The
 * write-back methods store entry or header updates on task ledger records under a distributed
 * lock, recompute the header status, and trigger follow-up flow tasks.
 */
package kd.swc.hpdi.business.cloudcolla;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Table;

import java.io.IOException;
import java.math.BigDecimal;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dlock.DLock;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.swc.hpdi.business.factory.CloudCollaExecuteServiceFactory;
import kd.swc.hpdi.business.msgreceive.DataSyncMsgHelper;
import kd.swc.hpdi.business.msgreceive.HPDICollaMsgServiceHelper;
import kd.swc.hpdi.business.msgreceive.TaskCenterDataHelper;
import kd.swc.hpdi.business.service.ICloudCollaExecuteService;
import kd.swc.hpdi.common.entity.ResponseDTO;
import kd.swc.hsbp.business.cloudcolla.StandardCloudCollaTaskExecuteHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCHisBaseDataHelper;
import kd.swc.hsbp.business.servicehelper.SWCSalaryParameterServiceHelper;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCJSONUtils;
import kd.swc.hsbp.common.util.SWCMServiceUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.common.vo.CollaActContext;
import kd.swc.hsbp.common.vo.CollaRuleExecuteContext;

import org.apache.commons.collections4.MapUtils;

/**
 * Holds no instance fields, so the single instance created by the holder class can be shared by
 * every caller of getInstance.
 */
public class HPDICloudCollaHelper {
    private static final Log LOGGER = LogFactory.getLog(HPDICloudCollaHelper.class);
    /**
     * Returned together by getDefaultCloudIds; the values are passed on exactly as written.
     */
    private static final String CLOUD_SWC = "/U+QDTL900//";
    private static final String CLOUD_SIT = "17+ZA9TOOB66";

    /**
     * Private so that getInstance is the only way to obtain the helper.
     */
    private HPDICloudCollaHelper() {
    }

    /**
     * The holder is initialised by the JVM on the first getInstance call, and class initialisation
     * is thread-safe, so exactly one instance is ever built.
     */
    private static class Load {
        private static final HPDICloudCollaHelper INSTANCE = new HPDICloudCollaHelper();
    }

    public static HPDICloudCollaHelper getInstance() {
        return Load.INSTANCE;
    }

    /**
     * 固定行协作任务控制是否系统预置
     *
     * @param changeData
     * @param view
     * @param presetFieldKey
     */
    public void setEntryIsSysPreset(ChangeData changeData, IFormView view, String presetFieldKey) {
        // Reacts to a field change on a fixed entry row: only a DynamicObject new value is
        // handled, so clearing the field (a null new value) leaves the preset column as it was.
        Object object = changeData.getNewValue();
        if (object instanceof DynamicObject) {
            int entryIndex = changeData.getRowIndex();
            DynamicObject dyobj = (DynamicObject) object;
            // Stores the flag as the string "1" or "0" in the same row that raised the change,
            // taken from the ChangeData row index.
            view.getModel().setValue(presetFieldKey, dyobj.getBoolean("issyspreset") ? "1" : "0", entryIndex);
        }
    }

    /**
     * 初始化固定行协作任务控制是否系统预置
     *
     * @param view
     * @param fieldKey
     * @param presetFieldKey
     */
    public void initEntryIsSysPreset(IFormView view, String fieldKey, String presetFieldKey) {
        // Applies the same "1"/"0" mapping as setEntryIsSysPreset to every row of "entryentity"
        // when the form is initialised, writing straight onto the row objects; rows whose fieldKey
        // is empty keep their current preset value.
        DynamicObject dyobj = view.getModel().getDataEntity();
        DynamicObjectCollection entryentities = dyobj.getDynamicObjectCollection("entryentity");
        for (DynamicObject entryentity : entryentities) {
            DynamicObject triggerCollaDyobj = entryentity.getDynamicObject(fieldKey);
            if (null != triggerCollaDyobj) {
                entryentity.set(presetFieldKey, triggerCollaDyobj.getBoolean("issyspreset") ? "1" : "0");
            }
        }
    }

    /**
     * 获取薪事务是否必填字段的映射
     *
     * @param entryentities
     * @return
     */
    public Map<String, Boolean> getPayRollActGrpIsMustFieldMap(DynamicObjectCollection entryentities) {
        // Keyed by payroll action id as a string; stays empty when there are no rows or when the
        // payroll action query returns nothing.
        Map<String, Boolean> payRollActIsMustFieldMapRel = new HashMap<>(16);
        if (!entryentities.isEmpty()) {
            // Rows without a payroll action contribute an id of 0, and repeated actions are
            // repeated in the list; both are passed to the query as they are.
            List<Long> payRollActIds = entryentities.stream()
                    .map(tplEntryentity -> tplEntryentity.getLong("payrollact.id"))
                    .collect(Collectors.toList());
            List<DynamicObject> payRollActDyobjs = DataSyncMsgHelper.getInstance().queryPayRollActData(payRollActIds);
            if (!CollectionUtils.isEmpty(payRollActDyobjs)) {
                // 获取触发协作任务：是否必填字段的映射
                Map<String, Boolean> triggerCollaIsMustFieldMaps = getTriggerCollaIsMustFieldMap(payRollActDyobjs);
                // 获取薪事务：是否必填字段的映射
                payRollActIsMustFieldMapRel = getPayRollActIsMustFieldMapRel(payRollActDyobjs, triggerCollaIsMustFieldMaps);
            }
        }
        return payRollActIsMustFieldMapRel;
    }

    /**
     * Marks a payroll action mandatory when at least one of its trigger collaboration rows maps to
     * true; trigger ids missing from the lookup count as false. Example: rows A=false, B=true, C=…
     * gives true after B.
     */
    private Map<String, Boolean> getPayRollActIsMustFieldMapRel(List<DynamicObject> payRollActDyobjs, Map<String, Boolean> triggerCollaIsMustFieldMaps) {
        Map<String, Boolean> payRollActIsMustFieldMapRel = new HashMap<>(16);
        // 只要有一个触发协作任务是必填，则薪事务必填
        for (DynamicObject payRollActDyobj : payRollActDyobjs) {
            Boolean isMust = Boolean.FALSE;
            DynamicObjectCollection triggerCollas = payRollActDyobj.getDynamicObjectCollection("entryentity");
            for (DynamicObject triggerColla : triggerCollas) {
                // Once one trigger has made the action mandatory, the remaining rows are skipped
                // because the result cannot change.
                if (isMust) {
                    break;
                }
                Boolean isMustFieldMap = triggerCollaIsMustFieldMaps.getOrDefault(triggerColla.getString("triggercolla.id"), Boolean.FALSE);
                isMust = isMust | isMustFieldMap;
            }
            payRollActIsMustFieldMapRel.put(payRollActDyobj.getString("id"), isMust);
        }
        return payRollActIsMustFieldMapRel;
    }

    /**
     * Gathers the trigger collaboration ids of all given payroll actions and reads them from
     * "hsbs_triggercolla" in one query, so each payroll action does not need its own query.
     */
    private Map<String, Boolean> getTriggerCollaIsMustFieldMap(List<DynamicObject> payRollActDyobjs) {
        List<Long> triggerCollaIds = new ArrayList<>(10);
        payRollActDyobjs.forEach(
                payRollActDyobj -> {
                    DynamicObjectCollection triggerCollaDyobjs = payRollActDyobj.getDynamicObjectCollection("entryentity");
                    triggerCollaDyobjs.forEach(triggerCollaDyobj -> triggerCollaIds.add(triggerCollaDyobj.getLong("triggercolla.id")));
                });
        Map<String, Boolean> triggerCollaIsMustFieldMapRel = new HashMap<>(16);
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("hsbs_triggercolla");
        QFilter qFilter = new QFilter("id", "in", triggerCollaIds);
        DynamicObject[] triggetCollaDyobjs = serviceHelper.query("ismustfieldmapping", new QFilter[]{qFilter});
        for (DynamicObject triggerCollaDyobj : triggetCollaDyobjs) {
            // Only the stored string "1" counts as mandatory; any other value, including empty,
            // maps to false.
            triggerCollaIsMustFieldMapRel.put(triggerCollaDyobj.getString("id"),
                    "1".equals(triggerCollaDyobj.getString("ismustfieldmapping")));
        }
        return triggerCollaIsMustFieldMapRel;
    }

    /**
     * Answers through a one-entry map under "isLaborRelRecordExpired". Every early exit (null or
     * zero employee, null date, no records, no current-version record, no end date) leaves the
     * default FALSE.
     */
    public Map<String, Object> isLaborRelRecordExpired(Long employeeId, Date effectTime) {
        Map<String, Object> result = new HashMap<>(1);
        String resultKey = "isLaborRelRecordExpired";
        result.put(resultKey, Boolean.FALSE);
        if (employeeId == null || employeeId == 0 || effectTime == null) {
            LOGGER.info("[colla] call isLaborRelRecordExpired condition = (employeeId == null || employeeId == 0L || effectTime == null),employeeId = {} ,effectTime = {}", employeeId, effectTime);
            return result;
        }

        LOGGER.info("[colla] call isLaborRelRecordExpired,employeeId = {} ,effectTime = {}", employeeId, effectTime.getTime());
        // 获取当前人员的劳动关系记录
        List<Map<String, Object>> invokeResult = (List<Map<String, Object>>) SWCMServiceUtils.invokeHRMPService(
                "hrpi", "IHRPIPersonSyncService", "listInfo",
                new Object[]{"hrpi_laborrelrecord", null, null, employeeId});
        if (CollectionUtils.isEmpty(invokeResult)) {
            LOGGER.info("[colla] call isLaborRelRecordExpired condition = CollectionUtils.isEmpty(invokeResult)");
            return result;
        }

        // Only the first record flagged as the current version is considered; other versions of
        // the labour relation are ignored.
        Optional<Map<String, Object>> first = invokeResult.stream()
                .filter(item -> (Boolean) item.get("iscurrentversion")).findFirst();
        if (!first.isPresent()) {
            LOGGER.info("[colla] call isLaborRelRecordExpired condition = !first.isPresent()");
            return result;
        }

        Map<String, Object> laborRecord = first.get();
        // 当前劳动关系记录有结束日期enddate，且效力日期不早于结束日期时判定为已过期
        Date enddate = (Date) laborRecord.get("enddate");
        if (enddate == null) {
            LOGGER.info("[colla] call isLaborRelRecordExpired condition = enddate == null");
            return result;
        }

        LOGGER.info("[colla] call isLaborRelRecordExpired enddate = {}", enddate.getTime());
        // Compares at day level: an effect day equal to the end day gives true, and an effect day
        // one day earlier gives false.
        result.put(resultKey, !SWCDateTimeUtils.dayBefore(effectTime, enddate));
        LOGGER.info("[colla] call isLaborRelRecordExpired success,resultKey = {} ,value = {}", resultKey,
                !SWCDateTimeUtils.dayBefore(effectTime, enddate));

        return result;
    }

    /**
     * Turns the caller's list of {collaRuleClass, collaRuleId} maps into loaded rule objects,
     * running one query per rule entity. A JSON failure while logging is rethrown unchecked, so it
     * aborts the whole lookup.
     */
    private List<DynamicObject> getCollaRuleByIds(List<Map<String, Object>> collaRuleMap) {

        try {
            LOGGER.info("[colla] getCollaRuleByIds , collaRuleMap ={}", SWCJSONUtils.toString(collaRuleMap));
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        if (CollectionUtils.isEmpty(collaRuleMap)) {
            return Collections.emptyList();
        }

        Map<String, Set<Long>> param = new HashMap<>(16);
        for (Map<String, Object> objectMap : collaRuleMap) {
            String crClass = MapUtils.getString(objectMap, "collaRuleClass");
            // A missing id defaults to 0, and entries with a blank class or a zero id are dropped
            // before querying.
            Long crId = MapUtils.getLong(objectMap, "collaRuleId", 0L);

            if (SWCStringUtils.isEmpty(crClass) || crId == 0L) {
                continue;
            }

            // Grouping into a set per entity collapses repeated ids, so each rule is loaded at
            // most once.
            Set<Long> ids = param.computeIfAbsent(crClass, item -> new HashSet<>(16));
            ids.add(crId);
        }

        // Passing no property list makes queryMultiClassObject select each entity's full select
        // properties.
        Table<String, Long, DynamicObject> result = queryMultiClassObject(param);
        try {
            LOGGER.info("[colla] getCollaRuleByIds , result ={}", SWCJSONUtils.toString(result.rowMap()));
        } catch (IOException e) {
            throw new RuntimeException(e);
        }

        // Flattens the table across all entities; the order follows the table's iteration, not the
        // order of the input list.
        return new ArrayList<>(result.values());
    }

    /**
     * 调用规则引擎
     *
     * @param param
     * @return
     */
    public Map<String, Object> callCollaRule(Map<String, Object> param) {

        // Entry point for rule evaluation. param must carry non-empty "convertedApiResult",
        // "paramMap" and "collaRuleMap"; the first one missing produces a failure response naming
        // it.
        if (CollectionUtils.isEmpty(param)) {
            return getResponseResultTips("param");
        }
        Map<String, List<Object>> convertedApiResult = (Map<String, List<Object>>) param.get("convertedApiResult");
        Map<String, Object> paramMap = (Map<String, Object>) param.get("paramMap");
        List<Map<String, Object>> collaRuleMaps = (List<Map<String, Object>>) param.get("collaRuleMap");

        if (CollectionUtils.isEmpty(convertedApiResult)) {
            return getResponseResultTips("convertedApiResult");
        }

        if (CollectionUtils.isEmpty(paramMap)) {
            return getResponseResultTips("paramMap");
        }

        if (CollectionUtils.isEmpty(collaRuleMaps)) {
            return getResponseResultTips("collaRuleMap");
        }

        // 获取协作规则
        List<DynamicObject> collaRules = getCollaRuleByIds(collaRuleMaps);
        // Finding no rule is not an error: the call succeeds with null data.
        if (CollectionUtils.isEmpty(collaRules)) {
            return getResponseResult(true, null, null);
        }

        // 初始化基本参数
        Long orgId = (Long) paramMap.get("orgId");
        // Values are cast directly from paramMap, so a value of the wrong type raises
        // ClassCastException; msgEntity defaults to an empty map.
        Date effectTime = (Date) paramMap.get("effectTime");
        String flowType = (String) paramMap.get("flowType");
        String buNumber = (String) paramMap.get("buNumber");
        Map<String, Object> msgEntity = (Map<String, Object>) paramMap.getOrDefault("msgEntity", Collections.emptyMap());

        // 存储协作规则原始执行结果
        Map<String, Map<String, Object>> originalDataMap = new HashMap<>(collaRules.size());
        // 协作规则链路中执行前提条件对应的策略ID#规则ID
        Map<String, Map<String, String>> exePreRule = new HashMap<>(16);

        // Each rule gets a fresh execution context. The key "<entity>#<ruleId>" built from the
        // rule's entity name and id ties originalDataMap and exePreRule together, and it also keys
        // the final data map.
        for (DynamicObject collaRule : collaRules) {
            CollaRuleExecuteContext executeInfo = new CollaRuleExecuteContext();
            // 设置 Api数据
            executeInfo.setConvertedApiDatas(convertedApiResult);
            // 设置业务数据
            executeInfo.setOrgId(orgId);
            executeInfo.setEffectTime(effectTime);
            executeInfo.setFlowType(flowType);
            executeInfo.setOrgNumber(buNumber);
            executeInfo.setMsgEntity(msgEntity);
            // 协作规则基础数据
            String crClass = collaRule.getDynamicObjectType().getName();
            long collaRuleId = collaRule.getLong("id");
            // 设置协作规则链路中涉及的策略、规则、场景等
            long policyId = collaRule.getLong("policy.id");
            String sceneNumber = collaRule.getString("scene.number");
            long sceneId = collaRule.getLong("scene.id");
            String sceneAppNumber = collaRule.getString("scene.bizappid.number");

            DynamicObjectCollection entryEntity = collaRule.getDynamicObjectCollection("entryentity");

            for (DynamicObject actionEntryEntity : entryEntity) {
                CollaActContext collaActContext = new CollaActContext();
                long payRollActId = actionEntryEntity.getLong("payrollact.id");
                long ruleDesignId = actionEntryEntity.getLong("ruledesign.id");

                // exePreRule collects, per rule key, the precondition entries
                // "policyId#ruleDesignId" → payroll action name. A row counts as a precondition
                // only when it has a rule design id other than 0.
                Map<String, String> exePreRuleSet = exePreRule
                        .getOrDefault(crClass + "#" + collaRuleId, new HashMap<>(16));
                if (ruleDesignId != 0) {
                    exePreRuleSet.put(policyId + "#" + ruleDesignId,
                            actionEntryEntity.getString("payrollact.name"));
                }

                // Written back after every row, so a map newly created by getOrDefault is
                // registered under the rule key.
                exePreRule.put(crClass + "#" + collaRuleId, exePreRuleSet);

                // 获取协作规则链路中所有事务的策略
                DynamicObjectCollection fieldRuleSubEntry = actionEntryEntity.getDynamicObjectCollection("fieldrulesubentryentity");

                // 对应某一个规则引擎输入参数
                collaActContext.setRuleId(ruleDesignId);
                collaActContext.setPolicyId(policyId);
                collaActContext.setPayRollActId(payRollActId);
                collaActContext.setSceneNumber(sceneNumber);
                collaActContext.setSceneAppNumber(sceneAppNumber);
                collaActContext.setSceneId(sceneId);

                // An action row without field-rule sub-entries is skipped before its context is
                // added, so the engine gets no input for that action. Any precondition key it has
                // was still recorded above.
                if (CollectionUtils.isEmpty(fieldRuleSubEntry)) {
                    continue;
                }

                // Field rules without a policy return id 0 and are filtered out, so only real
                // policy ids reach the engine.
                List<Long> policyIds = fieldRuleSubEntry.stream()
                        .map(item -> item.getLong("frfieldrule.policy.id"))
                        .filter(item -> item != 0)
                        .collect(Collectors.toList());
                LOGGER.info("[colla] policyIds = {}", policyIds);

                collaActContext.setPolicyIds(policyIds);
                executeInfo.getCollaActContext().add(collaActContext);
            }

            // The engine is called once per rule with that rule's full list of action contexts.
            StandardCloudCollaTaskExecuteHelper helper = new StandardCloudCollaTaskExecuteHelper(executeInfo);
            try {
                Map<String, Object> original = helper.callRuleEngineOriginal(executeInfo);
                // Any response code other than "200", or any exception, ends the whole call with a
                // localized failure, and results already collected for earlier rules are
                // discarded.
                if ("200".equals(MapUtils.getString(original, "responseCode"))) {
                    originalDataMap.put(crClass + "#" + collaRuleId, original);
                } else {
                    LOGGER.info("[colla] call rule engine error: {}", MapUtils.getString(original, "errorMsg"));
                    return getResponseResult(false,
                            ResManager.loadKDString("执行规则引擎出现错误，请联系系统管理员，错误信息：{0}", "HPDICloudCollaHelper_1", "swc-hpdi-business",
                                    new Object[]{MapUtils.getString(original, "errorMsg")}), null);
                }
            } catch (Exception ex) {
                LOGGER.info("[colla] call rule engine error.", ex);
                return getResponseResult(false,
                        ResManager.loadKDString("执行规则引擎出现错误，请联系系统管理员，错误信息：{0}", "HPDICloudCollaHelper_1", "swc-hpdi-business",
                                new Object[]{ex.getMessage()}), null);
            }
        }

        if (CollectionUtils.isEmpty(originalDataMap)) {
            return getResponseResult(true, null, null);
        }

        // Data is a map from rule key to that rule's own success/msg/data response, built by
        // convertRuleEngineData.
        return getResponseResult(true, null, convertRuleEngineData(originalDataMap, exePreRule));
    }

    /**
     * 转换规则引擎执行后的数据
     *
     * @param originalDataMap 规则引擎执行结果，key：协作规则实体编码#协作规则ID
     */
    private Map<String, Object> convertRuleEngineData(Map<String, Map<String, Object>> originalDataMap,
                                                      Map<String, Map<String, String>> exePreRule) {
        // Builds one response per rule key. A non-"200" entry becomes a failure carrying errorMsg,
        // and an empty policyResults list becomes a success carrying responseDesc with no data.
        Map<String, Object> result = new HashMap<>(originalDataMap.size());
        originalDataMap.forEach((ruleComboId, collaRuleResult) -> {
            // 执行协作规则
            String responseCode = (String) collaRuleResult.get("responseCode");
            String responseDesc = (String) collaRuleResult.get("responseDesc");
            String errorMsg = (String) collaRuleResult.get("errorMsg");

            if (!"200".equals(responseCode)) {
                result.put(String.valueOf(ruleComboId), getResponseResult(false, errorMsg, null));
                return;
            }

            List<Map<String, Object>> policyResults = (List<Map<String, Object>>) collaRuleResult.get("policyResults");
            if (CollectionUtils.isEmpty(policyResults)) {
                result.put(String.valueOf(ruleComboId), getResponseResult(true, responseDesc, null));
                return;
            }

            // 单个协作规则执行后数据
            Map<String, Object> ruleDataResult = new HashMap<>(policyResults.size());
            // 执行前提条件结果数据
            Map<String, Object> exePreConditionResult = new HashMap<>(policyResults.size());
            // Looked up with the same "<entity>#<ruleId>" key that callCollaRule used when filling
            // exePreRule.
            Map<String, String> exePreSet = exePreRule.get(ruleComboId);
            // For each policy result, getRuleResult records precondition outcomes into
            // exePreConditionResult and returns the output row. getFieldValue then turns that row
            // into one key/value pair, and a later pair with the same key replaces an earlier one.
            for (Map<String, Object> policyResult : policyResults) {
                // 有规则信息则取规则结果输出，没有则取策略默认结果输出
                Map<String, Object> ruleResult = getRuleResult(exePreConditionResult, exePreSet, policyResult);
                if (ruleResult == null) {
                    continue;
                }

                // 获取字段值
                Map<String, Object> fieldValue = getFieldValue(ruleResult, ruleDataResult);
                if (CollectionUtils.isEmpty(fieldValue)) {
                    continue;
                }
                ruleDataResult.putAll(fieldValue);
            }

            // 校验执行前提条件结果数据，如未执行则判定协作规则未执行成功
            Map<String, Object> checkResult = checkExePreConditionResult(exePreConditionResult, exePreSet);
            // Field data is returned even when a precondition failed; on failure the whole check
            // map (success, msg, errorData) is attached under "errorDataList".
            boolean success = (boolean) checkResult.get("success");
            String msg = (String) checkResult.get("msg");

            result.put(String.valueOf(ruleComboId), getResponseResult(success, SWCStringUtils.isEmpty(msg) ? null : msg, ruleDataResult, success ? null : checkResult));
        });

        return result;
    }

    // 校验某一条协作规则的各个执行前提条件的结果
    private Map<String, Object> checkExePreConditionResult(Map<String, Object> exePreConditionResult,
                                                           Map<String, String> exePreSet) {
        // A precondition passes only when its recorded value, read as a string, equals "success"
        // ignoring case; a missing value fails. Example: {p#1:"ActA", p#2:"ActB"} with results
        // {p#1:"SUCCESS"} gives success=false, one message for ActB and one COLLA_RULE_ERROR_001
        // entry.
        Map<String, Object> result = new HashMap<>(exePreSet.size());
        result.put("success", Boolean.TRUE);
        List<String> resultMsg = new ArrayList<>(exePreSet.size());
        // 组装错误数据显示
        List<Map<String, Object>> errorData = new ArrayList<>(exePreSet.size());
        for (Map.Entry<String, String> dataEntry : exePreSet.entrySet()) {
            String key = dataEntry.getKey();
            String name = dataEntry.getValue();
            Object value = exePreConditionResult.get(key);
            // An empty precondition set leaves success TRUE and adds neither "msg" nor
            // "errorData".
            if ((value == null) || !"success".equalsIgnoreCase(String.valueOf(exePreConditionResult.get(key)))) {
                resultMsg.add(ResManager.loadKDString("[{0}]执行前提条件不满足。", "HPDICloudCollaHelper_2", "swc-hpdi-business", new Object[] {name}));
                result.put("success", Boolean.FALSE);

                Map<String, Object> errorDataMap = new HashMap<>(16);
                errorDataMap.put("code", "COLLA_RULE_ERROR_001");
                errorDataMap.put("actName", name);
                errorData.add(errorDataMap);
            }
        }
        if (!CollectionUtils.isEmpty(errorData)) {
            result.put("errorData", errorData);
        }

        if (!CollectionUtils.isEmpty(resultMsg)) {
            // One localized line per failed precondition, joined with the platform line separator.
            result.put("msg", resultMsg.stream().collect(Collectors.joining(System.lineSeparator())));
        }

        return result;
    }

    /**
     * Returns a single-entry map, or null when the engine value is null, which makes the caller
     * skip the row.
     */
    private Map<String, Object> getFieldValue(Map<String, Object> ruleResult, Map<String, Object> ruleDataResult) {
        Object value = ruleResult.get("value");
        if (value == null) {
            return null;
        }
        String field = (String) ruleResult.get("field");
        String entityType = (String) ruleResult.get("entityType");
        String fieldType = (String) ruleResult.get("fieldType");
        String key = field;
        Object fieldValue = value;
        // With an entity type, the key becomes the entity name and the value is a DynamicObject
        // reused from ruleDataResult, so several policies filling different fields of the same
        // entity build up one object.
        if (SWCStringUtils.isNotEmpty(entityType)) {
            DynamicObject object = (DynamicObject) ruleDataResult.getOrDefault(entityType,
                    new SWCDataServiceHelper(entityType).generateEmptyDynamicObject(entityType));
            key = entityType;
            // field must have the form "prefix.property" and only the second segment is set.
            // Example: "x.amount" sets property "amount", while a field with no dot yields null.
            String[] split = field.split("\\.");
            if (split.length < 2) {
                return null;
            }
            String formId = split[1];
            object.set(formId, parseRuleEngineResult(value, entityType, fieldType, formId));
            fieldValue = object;
        } else {
            // A plain field is returned as is, except that "date" values are parsed; an unparsable
            // date keeps the original raw value.
            if ("date".equals(fieldType)) {
                try {
                    fieldValue = SWCDateTimeUtils.parseDate(String.valueOf(value));
                } catch (ParseException ex) {
                    LOGGER.info("[colla] parse datetime error.", ex);
                }
            }
        }
        Map<String, Object> result = new HashMap<>();
        result.put(key, fieldValue);
        return result;
    }

    /**
     * 做数据解析
     *
     * @param value      执行规则引擎后返回的字段值
     * @param fieldType  字段类型：dynamicObject、date、boolean、number
     * @param entityType 实体名称
     */
    private static Object parseRuleEngineResult(Object value, String entityType, String fieldType, String formId) {
        // Converts the engine's raw value to match the target property. A null value or the string
        // "null" in any letter case becomes null, and an unrecognised fieldType returns the raw
        // value unchanged.
        if (value == null || "null".equalsIgnoreCase(String.valueOf(value))) {
            return null;
        } else {
            Object result = value;
            MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityType);
            DynamicProperty property = dataEntityType.getProperty(formId);
            // For "dynamicObject" the property must be a BasedataProp; the value is used as the id
            // of a base data object loaded with that base entity's select properties.
            if ("dynamicObject".equalsIgnoreCase(fieldType)) {
                String baseEntityId = ((BasedataProp) property).getBaseEntityId();
                result = new SWCDataServiceHelper(baseEntityId).generateDynamicObject(value,
                        SWCHisBaseDataHelper.getSelectProperties(baseEntityId));
            } else {
                if ("date".equalsIgnoreCase(fieldType)) {
                    try {
                        result = SWCDateTimeUtils.parseDate(String.valueOf(value));
                    } catch (ParseException ex) {
                        LOGGER.info("[colla] parse datetime error.", ex);
                        // Unlike getFieldValue, an unparsable date here becomes null rather than
                        // staying a raw string.
                        result = null;
                    }
                } else if ("boolean".equalsIgnoreCase(fieldType)) {
                    // Boolean.parseBoolean gives true only for "true" in any letter case; every
                    // other string is false.
                    result = Boolean.parseBoolean(String.valueOf(value));
                } else if ("number".equalsIgnoreCase(fieldType)) {
                    try {
                        BigDecimal tempValue = new BigDecimal(String.valueOf(value));
                        // Decimal properties keep the BigDecimal as parsed.
                        if (property instanceof DecimalProp) {
                            result = tempValue;
                        } else {
                            // Other numeric properties take the long value, which drops any
                            // fraction, and 0 is stored as null. Example: "12.7" becomes 12 and
                            // "0.4" becomes null.
                            Long tempData = tempValue.longValue();
                            result = 0L == tempData ? null : tempData;
                        }
                    } catch (Exception ex) {
                        LOGGER.info("[colla] parse number error.", ex);
                        result = null;
                    }
                }
            }

            return result;
        }
    }

    /**
     * Picks the output row for one policy result. Without rule results it takes the first default
     * result, or null when there is none.
     */
    private static Map<String, Object> getRuleResult(Map<String, Object> exePreConditionResult,
                                                     Map<String, String> exePreSet, Map<String, Object> policyResult) {

        Map<String, Object> ruleResult = null;
        List<Map<String, Object>> ruleResults = (List<Map<String, Object>>) policyResult.get("ruleResults");
        String policyId = (String) policyResult.get("policyId");
        if (CollectionUtils.isEmpty(ruleResults)) {
            List<Map<String, Object>> defaultResults = (List<Map<String, Object>>) policyResult.get("defaultResults");
            ruleResult = (defaultResults != null && defaultResults.size() > 0) ? defaultResults.get(0) : null;
        } else {
            // Rule results whose "policyId#ruleDesignId" key is a registered precondition only
            // record the value of their first match. Of the other rule results, the first match of
            // the last one in the list is returned.
            for (Map<String, Object> ruleData : ruleResults) {
                String ruleDesignId = (String) ruleData.get("ruleDesignId");
                // The engine's policy id is read as a string, so it matches keys built from long
                // ids only when it arrives in the same plain decimal form.
                String key = policyId + "#" + ruleDesignId;
                if (exePreSet.containsKey(key)) {
                    exePreConditionResult.put(key, ((List<Map<String, Object>>) ruleData.get("matchResults")).get(0).get("value"));
                    continue;
                }
                List<Map<String, Object>> matchResults = (List<Map<String, Object>>) ruleData.get("matchResults");
                ruleResult = matchResults.get(0);
            }
        }
        return ruleResult;
    }

    /**
     * Localized failure "parameter {0} cannot be empty" with the given parameter name filled in.
     */
    private Map<String, Object> getResponseResultTips(String paramName) {
        return getResponseResult(false, ResManager.loadKDString("参数 {0} 不能为空。", "HPDICloudCollaHelper_0", "swc-hpdi-business", new Object[]{paramName}), null);
    }

    /**
     * Every response carries the keys "success", "msg" and "data", even when msg or data is null.
     */
    private Map<String, Object> getResponseResult(boolean isSuccess, String msg, Object data) {
        Map<String, Object> result = new HashMap<>();
        result.put("success", isSuccess);
        result.put("msg", msg);
        result.put("data", data);
        return result;
    }

    /**
     * "errorDataList" is added only when error data is given, so successful responses never carry
     * the key.
     */
    private Map<String, Object> getResponseResult(boolean isSuccess, String msg, Object data, Object errorData) {
        Map<String, Object> responseResult = getResponseResult(isSuccess, msg, data);
        if (errorData != null) {
            responseResult.put("errorDataList", errorData);
        }
        return responseResult;
    }

    /**
     * 获取SWC和SIT域环境标识
     *
     * @return
     */
    public static List<String> getDefaultCloudIds() {
        // A new mutable list on each call, in the order SWC then SIT.
        List<String> cloudIds = new ArrayList<>(2);
        cloudIds.add(CLOUD_SWC);
        cloudIds.add(CLOUD_SIT);
        return cloudIds;
    }

    /**
     * 判断是否启用协作管控
     *
     * @return true：启用协作管控功能
     */
    public boolean getCollaCtrFunctional() {
        // 薪酬参数ID
        Map<String, Object> paramMap = SWCSalaryParameterServiceHelper
                .getSalaryParam(1886397164888897536L);
        // Reads the salary parameter identified by the fixed id; a missing or empty parameter map
        // means collaboration control is off.
        if (paramMap == null || paramMap.size() == 0) {
            return false;
        }

        String collaManageRole = MapUtils.getString(paramMap, "collamanagerole");
        // Only the value "swcmanage" of collamanagerole turns control on; the comparison is
        // null-safe, so an absent value gives false.
        if (StringUtils.equals(collaManageRole, "swcmanage")) {
            return true;
        }

        return false;
    }

    /**
     * 获取当前使用的任务单实体名称
     *
     * @return
     */
    public String getCurrentTaskArrangeNumber() {
        // Looks the salary parameter up again on every call. Control on selects
        // "hpdi_taskarrange", control off selects "hpdi_taskrule".
        return getCollaCtrFunctional() ? "hpdi_taskarrange" : "hpdi_taskrule";
    }

    /**
     * 获取当前使用任务台账实体名称
     */
    public String getCurrentCollaTaskNumber() {
        // Same switch for the task ledger: "hpdi_collatask" when control is on, "hpdi_taskcenter"
        // when it is off.
        return getCollaCtrFunctional() ? "hpdi_collatask" : "hpdi_taskcenter";
    }

    /**
     * 根据协作管控启停状态匹对任务单实体
     *
     * @param isCollaCtrFunctionalTrue
     * @return 协作管控控制，且isCollaCtrFunctionalTrue=true
     */
    private String getCurrentTaskArrange(boolean isCollaCtrFunctionalTrue) {
        return isCollaCtrFunctionalTrue ? "hpdi_taskarrange" : "hpdi_taskrule";
    }

    /**
     * 根据协作管控启停状态匹对任务台账实体
     *
     * @param isCollaCtrFunctionalTrue
     * @return 协作管控控制，且isCollaCtrFunctionalTrue=true
     */
    private String getCurrentCollaTask(boolean isCollaCtrFunctionalTrue) {
        return isCollaCtrFunctionalTrue ? "hpdi_collatask" : "hpdi_taskcenter";
    }

    /**
     * 匹配获取启停管控下协作调任务的实体
     *
     * @param taskRuleNumber
     * @return
     */
    public String matchCollaTaskNumber(String taskRuleNumber) {
        // Derives the ledger entity from the given task rule entity rather than from the
        // parameter: only "hpdi_taskrule" in any case maps to "hpdi_taskcenter", and any other
        // value, including null, maps to "hpdi_collatask".
        return getCurrentCollaTask(!"hpdi_taskrule".equalsIgnoreCase(taskRuleNumber));
    }

    /**
     * 匹配获取任务单实体
     *
     * @param collaTaskNumber 任务台账实体编码
     * @return
     */
    public String matchTaskArrangeNumber(String collaTaskNumber) {
        // Mirror of matchCollaTaskNumber: only "hpdi_taskcenter" in any case maps to
        // "hpdi_taskrule", and everything else maps to "hpdi_taskarrange".
        return getCurrentTaskArrange(!"hpdi_taskcenter".equalsIgnoreCase(collaTaskNumber));
    }

    /**
     * 多个类型批量查询
     *
     * @param param
     * @param properties
     * @return
     */
    public Table<String, Long, DynamicObject> queryMultiClassObject(Map<String, Set<Long>> param,
                                                                    String properties) {
        // The row key is the entity name and the column key is the record id. A null or empty
        // param returns an empty table, and ids that are not found simply have no cell.
        HashBasedTable<String, Long, DynamicObject> result = HashBasedTable.create();
        if (CollectionUtils.isEmpty(param)) {
            return result;
        }
        // True when no property list is given, in which case each entity's full select properties
        // are used instead.
        boolean isQueryProperties = SWCStringUtils.isEmpty(properties);
        param.forEach((objClass, idSet) -> {
            SWCDataServiceHelper orm = new SWCDataServiceHelper(objClass);
            DynamicObject[] query = orm.query(isQueryProperties
                            ? SWCHisBaseDataHelper.getSelectProperties(objClass)
                            : properties,
                    new QFilter[]{new QFilter("id", "in", idSet)});
            if (query != null && query.length > 0) {
                for (DynamicObject obj : query) {
                    // Keys each object by its own loaded id, so an id present in several entities
                    // still gets a separate cell per entity.
                    result.put(objClass, obj.getLong("id"), obj);
                }
            }
        });

        return result;
    }

    /**
     * 多个类型批量查询
     *
     * @param param
     * @return
     */
    public Table<String, Long, DynamicObject> queryMultiClassObject(Map<String, Set<Long>> param) {
        return queryMultiClassObject(param, null);
    }

    /**
     * 执行协作事务,各薪酬与外部应用单据之间的数据传递任务
     *
     * @param param
     * @return
     */
    public Map<Long, Map<String, Object>> executeCloudCollaTask(Map<String, Object> param) {

        // 获取任务台账明细数据
        List<Map<String, Object>> taskCenterEntryData = (List<Map<String, Object>>) MapUtils.getObject(param,
                "taskCenterEntryData", Collections.emptyList());
        LOGGER.info("[colla] before validateDependencyData taskCenterEntryData, taskCenterEntryData.size = {}",
                taskCenterEntryData.size());

        // Rows that fail the dependency check are already written back as failed and removed here;
        // when no row is left, an empty map is returned without calling any service.
        taskCenterEntryData = validateDependencyData(taskCenterEntryData, param);
        if (CollectionUtils.isEmpty(taskCenterEntryData)) {
            return Collections.emptyMap();
        }

        LOGGER.info("[colla] after validateDependencyData taskCenterEntryData, taskCenterEntryData.size = {}",
                taskCenterEntryData.size());

        Map<Long, Map<String, Object>> result = new HashMap<>(16);
        // 协作数据
        Map<String, List<DynamicObject>> preExeResult = new HashMap<>(16);
        // Rows run one by one in list order. Each gets a shallow copy of param holding just that
        // row plus the shared preExeResult map, and the service is chosen by the row's
        // payRollActGrpClass.
        for (Map<String, Object> taskCenterEntryDatum : taskCenterEntryData) {
            String payRollActGrpClass = MapUtils.getString(taskCenterEntryDatum, "payRollActGrpClass");
            Boolean stopAfterFail = MapUtils.getBoolean(taskCenterEntryDatum, "stopAfterFail", Boolean.FALSE);
            ICloudCollaExecuteService service = CloudCollaExecuteServiceFactory.getService(payRollActGrpClass);
            HashMap<String, Object> executeParam = new HashMap<>(param);
            executeParam.put("taskCenterEntryData", Collections.singletonList(taskCenterEntryDatum));
            executeParam.put("preExeResult", preExeResult);
            ResponseDTO<Map<Long, Map<String, Object>>> executeResult = service.execute(executeParam);
            LOGGER.info(
                    "[colla] executeCloudCollaTask service.execute executeResult.isSuccess() = {},  stopAfterFail = {}",
                    executeResult.isSuccess(), stopAfterFail);
            // A failing row marked stopAfterFail ends the run and returns only the results of
            // earlier rows; a failing row without the flag lets execution continue.
            if (!executeResult.isSuccess() && stopAfterFail) {
                LOGGER.info("[colla] after call biz app rpc service falure, taskCenterEntryDatum.centerEntId = {}",
                        MapUtils.getLong(taskCenterEntryDatum, "centerEntId"));
                // 失败即停止时，当前执行协作规则失败，停止后续协作规则的执行
                return result;
            }

            LOGGER.info("[colla] after call biz app rpc service success, taskCenterEntryDatum.centerEntId = {}", MapUtils.getLong(taskCenterEntryDatum, "centerEntId"));

            Map<Long, Map<String, Object>> tempResult = executeResult.getResult();
            if (CollectionUtils.isEmpty(tempResult)) {
                continue;
            }
            // Results from different rows are merged by key, so a later row returning the same key
            // replaces the earlier value.
            result.putAll(executeResult.getResult());
            // 保存本次执行返回的数据，用于执行下一条协作规则时使用
            tempResult.forEach((crId, crResult) -> {
                Map<String, List<DynamicObject>> data = (Map<String, List<DynamicObject>>) MapUtils.getObject(crResult,
                        "data", Collections.emptyMap());
                preExeResult.putAll(data);
            });
        }

        return result;
    }

    /**
     * 校验所依赖的协作任务，返回可执行的任务台账明细，未通过校验的明细回写为执行失败
     *
     * @param taskCenterEntryData
     * @param param
     * @return taskCenterEntryData
     */
    private List<Map<String, Object>> validateDependencyData(List<Map<String, Object>> taskCenterEntryData, Map<String, Object> param) {
        // An empty list is returned unchanged without reading any dependency data.
        if (CollectionUtils.isEmpty(taskCenterEntryData)) {
            return taskCenterEntryData;
        }

        String flowType = MapUtils.getString(param, "flowType");
        // flowType 为空、0 或 2 时不做依赖校验
        if (SWCStringUtils.isEmpty(flowType) || "0".equalsIgnoreCase(flowType) || "2".equalsIgnoreCase(flowType)) {
            return taskCenterEntryData;
        }
        // 1.获取依赖协作规则执行结果集合
        Map<String, List<DynamicObject>> dependencyTaskMap = getMsgDependencyData(
                MapUtils.getLong(param, "orgMsgRecvCenterId"), MapUtils.getString(param, "taskCenterClass"));
        // 2.过滤依赖数据
        List<Map<String, Object>> canExcuTaskEntryList = Lists.newArrayListWithCapacity(taskCenterEntryData.size());
        Map<Long, Map<String, Object>> taskResult = new HashMap<>(16);
        // User and time are taken once, so every row rejected in this pass carries the same
        // execution stamp.
        long currUserId = RequestContext.get().getCurrUserId();
        long currentTimeMillis = System.currentTimeMillis();
        for (Map<String, Object> taskCenterEntryDatum : taskCenterEntryData) {
            Boolean stopAfterFail = MapUtils.getBoolean(taskCenterEntryDatum, "stopAfterFail", Boolean.FALSE);
            // 依赖数据校验
            String msg = validateDependencyData(dependencyTaskMap, taskCenterEntryDatum);
            // 通过校验,返回集合
            if (StringUtils.isEmpty(msg)) {
                canExcuTaskEntryList.add(taskCenterEntryDatum);
            } else {
                // Rejected rows become an entry-level update keyed by entry id: status "E", the
                // message, the execution manner from param, the stamp, and the ledger id for
                // locating the header.
                Long entryId = MapUtils.getLong(taskCenterEntryDatum, "centerEntId");
                // 非通过校验,更新台账
                Map<String, Object> entryResult = new HashMap<>(16);
                entryResult.put("entryentity.id", entryId);
                entryResult.put("entryentity.taskexecutestatusent", "E");
                entryResult.put("entryentity.taskexecmanner", MapUtils.getString(param, "taskExecManner"));
                entryResult.put("entryentity.executefailmsgent", msg);
                entryResult.put("id", MapUtils.getLong(param, "taskCenterId"));
                entryResult.put("entryentity.taskexecutetime", currentTimeMillis);
                entryResult.put("entryentity.taskexecuser", currUserId);
                taskResult.put(entryId, entryResult);
                // With stopAfterFail the scan ends at the first rejected row: later rows are
                // neither executed nor written back, while rows accepted earlier stay executable.
                if (stopAfterFail) {
                    break;
                }
            }
        }

        if (!CollectionUtils.isEmpty(taskResult)) {
            // The ledger is written only when at least one row was rejected.
            updateTaskStatus(taskResult, param);
        }

        return canExcuTaskEntryList;
    }

    private void updateTaskStatus(Map<Long, Map<String, Object>> result, Map<String, Object> param) {
        // Loads the ledger header named by taskCenterClass and taskCenterId; if it no longer
        // exists, the rejections are not saved.
        Long taskCenterId = MapUtils.getLong(param, "taskCenterId");
        String taskCenterClass = MapUtils.getString(param, "taskCenterClass");
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper(taskCenterClass);
        DynamicObject dyobj = serviceHelper.queryOne(taskCenterId);
        if (null == dyobj) {
            return;
        }
        dealTaskCenter(dyobj, result, serviceHelper);
    }

    /**
     * 回写自动任务
     *
     * @param messageData
     * @param entityId    任务台账或协作任务等实体编码
     */
    public static void writeBackTaskCenter(Map<String, Object> messageData, String entityId) {
        // 通过ID修改协作任务/ 任务台账表中的数据
        Map<String, Object> syncData = (Map<String, Object>) messageData.get("data");
        // 获取单据ID
        Object id = syncData.get("id");
        // messageData must carry a "data" map with the record "id". The lock key combines the
        // entity and the record id, so only writes to the same record are serialised.
        String key = "colla_" + entityId + "_" + id;

        // 对同ID的写回操作进行加锁
        DLock lock = DLock.create(key);
        try {
            // If the lock is not obtained within 10,000 ms, the key is force-unlocked and then
            // taken with a blocking lock.
            if (!lock.tryLock(10 * 1000L)) {
                DLock.forceUnlock(new String[]{key});
                lock.lock();
            }

            SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper(entityId);
            DynamicObject dyobj = serviceHelper.queryOne(id);
            // 如果没有获取到，则退出
            if (null == dyobj) {
                return;
            }
            // For other entities, and for ledger messages without an entry id, every key is
            // written onto the header as is. Ledger messages with an entry id go through
            // dealTaskCenter, which also recomputes status.
            if (!"hpdi_taskcenter".equals(entityId) && !"hpdi_collatask".equals(entityId)) {
                dealCommon(dyobj, syncData, serviceHelper);
            } else {
                Object entryId = syncData.get("entryentity.id");
                if (entryId == null) {
                    dealCommon(dyobj, syncData, serviceHelper);
                } else {
                    Map<Long, Map<String, Object>> syncDataMap = Maps.newHashMapWithExpectedSize(1);
                    // The entry id must arrive as a Long, because the cast would fail for other
                    // numeric types.
                    syncDataMap.put((Long) entryId, syncData);
                    dealTaskCenter(dyobj, syncDataMap, serviceHelper);
                }
            }
        } finally {
            // Runs on every path, including the early return for a missing record.
            lock.unlock();
            lock.close();
        }
    }

    /**
     * Applies per-entry updates, recounts statuses over all rows, saves the header and then
     * triggers follow-up flow tasks. Statuses D and G count as success, E counts as failure, and
     * any other status counts as neither.
     */
    public static void dealTaskCenter(DynamicObject dyobj, Map<Long, Map<String, Object>> syncDataMap, SWCDataServiceHelper serviceHelper) {

        if (CollectionUtils.isEmpty(syncDataMap)) {
            return;
        }
        DynamicObjectCollection entryentities = dyobj.getDynamicObjectCollection("entryentity");
        int success = 0;
        int fail = 0;
        // 组装任务台账回写的执行失败原因
        StringBuffer msgSb = new StringBuffer();
        for (DynamicObject entryent : entryentities) {
            long entryId = entryent.getLong("id");
            // 写回同步的分录数据
            Map<String, Object> syncData = syncDataMap.get(entryId);
            if (!CollectionUtils.isEmpty(syncData)) {
                // 赋予新值
                for (Map.Entry<String, Object> syncDataEntry : syncData.entrySet()) {
                    // Only keys containing "entryentity" are applied, with the "entryentity."
                    // prefix removed to get the row property name; header-level keys such as "id"
                    // are ignored here.
                    if (!syncDataEntry.getKey().contains("entryentity")) {
                        continue;
                    }
                    Object value = syncDataEntry.getValue();
                    // 执行失败信息截取基础类型数据大小
                    if (syncDataEntry.getKey().contains("executefailmsgent")) {
                        String msg = String.valueOf(value);
                        // Messages longer than 2000 characters are cut to their first 1999
                        // characters.
                        value = msg.length() > 2000 ? msg.subSequence(0, 1999) : msg;
                    }

                    entryent.set(syncDataEntry.getKey().replace("entryentity.", ""), value);
                }
            }
            String status = entryent.getString("taskexecutestatusent");
            if ("D".equals(status)) {
                success++;
            } else if ("E".equals(status)) {
                fail++;
            } else if ("G".equalsIgnoreCase(status)) {
                success++;
            }
            // Failure messages are gathered from every row that has one, including rows not
            // touched by this update.
            String failMsg = entryent.getString("executefailmsgent");
            if (!SWCStringUtils.isEmpty(failMsg)) {
                if (msgSb.length() > 0) {
                    msgSb.append(System.lineSeparator());
                }
                msgSb.append(failMsg);
            }
        }
        int size = entryentities.size();
        String status = null;
        // Example: rows D, E and one other give success 1 of 3, so "F"; rows E and other give "E";
        // rows D and G give "D". When no row is D, G or E, the header status stays as it was. With
        // no rows at all, success equals size 0, so the header becomes "D".
        if (success == 0 && fail > 0) {
            status = "E"; // 执行失败
        } else if (success == size) {
            status = "D"; // 执行成功
        } else if (0 < success && success < size) {
            status = "F"; // 执行成功部分事务
        }

        if (status != null) {
            dyobj.set("taskexecutestatus", status);
        }

        // Same length cap as for entry messages, applied to the joined header message.
        dyobj.set("executefailmsg", msgSb.length() > 2000 ? msgSb.subSequence(0, 1999) : msgSb);
        serviceHelper.updateOne(dyobj);

        // 执行流程中的其他任务，并回调HR中台消息中心
        HPDICollaMsgServiceHelper instance = HPDICollaMsgServiceHelper.getInstance();
        // Runs only after updateOne has saved the record, so the follow-up tasks and the callback
        // see the updated status and message.
        instance.executeOtherFlowInTasks(new DynamicObject[]{dyobj});
        instance.callBackHrmpMsgCenter(dyobj, String.valueOf(msgSb));
    }

    /**
     * Copies every key onto the record as a property name and then saves, so every key must be a
     * property of the entity.
     */
    public static void dealCommon(DynamicObject dyobj, Map<String, Object> syncData, SWCDataServiceHelper serviceHelper) {
        // 赋予新值
        for (Map.Entry<String, Object> syncDataEntry : syncData.entrySet()) {
            dyobj.set(syncDataEntry.getKey(), syncDataEntry.getValue());
        }

        serviceHelper.updateOne(dyobj);
    }

    /**
     * 依赖数据校验
     *
     * @param dependencyTaskMap   依赖的任务规则数据
     * @param taskCenterEntryDatum 执行的任务
     * @return 校验失败信息，通过时为 null
     */
    private String validateDependencyData(Map<String, List<DynamicObject>> dependencyTaskMap, Map<String, Object> taskCenterEntryDatum) {
        // Returns null to let the row run. It blocks the row only when unfinished dependency
        // entries exist for the same collaboration rule entity as the row's payRollActGrpClass.
        if (CollectionUtils.isEmpty(dependencyTaskMap)) {
            return null;
        }

        String collaRuleClass = MapUtils.getString(taskCenterEntryDatum, "payRollActGrpClass");
        List<DynamicObject> preTaskEntrys = dependencyTaskMap.get(collaRuleClass);

        if (CollectionUtils.isEmpty(preTaskEntrys)) {
            return null;
        }

        // The entity's display name is used only in the message; missing metadata falls back to an
        // empty entity type so that a message can still be built.
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(collaRuleClass);
        if (entityType == null) {
            LOGGER.info("[colla] HPDICloudCollaHelper validateDependencyData entityType is null collaRuleClass={}", collaRuleClass);
            entityType = new MainEntityType();
        }
        DynamicObject preTaskEntry = preTaskEntrys.get(0);
        // The entry's parent is the ledger header, whose number identifies the blocking task in
        // the message.
        DynamicObject preTaskDyn = (DynamicObject) preTaskEntry.getParent();
        return ResManager.loadKDString("所依赖的协作任务“{0}”的{1}不是执行成功，不能执行此协作规则。", "HPDICloudCollaHelper_3", "swc-hpdi-business", new Object[] {preTaskDyn.getString("number"), entityType.getDisplayName()});
    }

    /**
     * 根据ID获取实体
     *
     * @param entityNumber 实体数据
     * @param ids          ID
     * @return
     */
    public Map<String, Object> queryCollaDataByIds(final String entityNumber, final List<Long> ids,
                                                   Boolean isUseBoid) {
        // The result holds either success TRUE with the loaded objects under "data", or success
        // FALSE with the exception message under "message".
        Map<String, Object> resultMap = new HashMap<>(3);
        try {
            SWCDataServiceHelper entityOrm = new SWCDataServiceHelper(entityNumber);
            // 有boid字段的实体，用boid字段去过滤
            if (isUseBoid == null) {
                // When the caller does not say, the filter uses "boid" if the entity declares that
                // property, and otherwise uses "id".
                MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
                isUseBoid = dataEntityType.getProperties().containsKey("boid");
            }

            QFilter idFilter = new QFilter(isUseBoid ? "boid" : "id", "in", ids);
            DynamicObject[] query = entityOrm.query(SWCHisBaseDataHelper.getSelectProperties(entityNumber),
                    new QFilter[]{idFilter});
            List<DynamicObject> result = Arrays.stream(query).collect(Collectors.toList());
            resultMap.put("success", Boolean.TRUE);
            resultMap.put("data", result);
        } catch (Exception ex) {
            resultMap.put("success", Boolean.FALSE);
            resultMap.put("message", ex.getMessage());
        }

        return resultMap;
    }

    /**
     * 解析协作规则实体和ID
     *
     * @param comboCrId
     * @return
     */
    public Map<String, Object> parseCollaRule(String comboCrId) {
        // Inverse of the "<entity>#<ruleId>" key. Example: "ABC#42" gives {collaRuleClass:"abc",
        // collaRuleId:42}, while "abc#" splits into one part and gives an empty map.
        if (SWCStringUtils.isEmpty(comboCrId)) {
            return Collections.emptyMap();
        }
        String[] split = comboCrId.split("#");
        if (split.length != 2) {
            return Collections.emptyMap();
        }
        String crClass = split[0];
        String crId = split[1];
        if (SWCStringUtils.isEmpty(crClass) || SWCStringUtils.isEmpty(crId)) {
            return Collections.emptyMap();
        }

        // The class is lower-cased with the ROOT locale, and a non-numeric id throws
        // NumberFormatException; the returned map is immutable.
        return ImmutableMap.of("collaRuleClass", crClass.toLowerCase(Locale.ROOT), "collaRuleId",
                Long.valueOf(crId));
    }

    /**
     * 依赖的数据
     *
     * @param orgMsgRecvCenterId
     * @param taskCenterClass
     * @return
     */
    private Map<String, List<DynamicObject>> getMsgDependencyData(Long orgMsgRecvCenterId, String taskCenterClass) {
        // Without a message receive id or ledger entity there are no dependencies, so every row
        // passes.
        if ((orgMsgRecvCenterId == null || orgMsgRecvCenterId == 0)
                || StringUtils.isEmpty(taskCenterClass)) {
            return Collections.emptyMap();
        }
        // 获取所依赖的任务台账数据
        TaskCenterDataHelper taskCenterDataHelper = new TaskCenterDataHelper(taskCenterClass);

        DynamicObject[] taskCenters = taskCenterDataHelper.getTaskCenterByMsgReceiveIds(Lists.newArrayList(orgMsgRecvCenterId));
        if (taskCenters == null || taskCenters.length == 0) {
            return Collections.emptyMap();
        }

        Map<String, List<DynamicObject>> result = new HashMap<>(16);
        // Ledgers already finished ("D") and ledgers not in flow type "2" are skipped; only
        // unfinished flow-mode ledgers can block a row.
        for (DynamicObject taskCenter : taskCenters) {
            String executeStatus = taskCenter.getString("taskexecutestatus");
            if ("D".equals(executeStatus)) {
                continue;
            }
            String flowtype = taskCenter.getString("flowtype");
            // 流程模式判断
            if (!"2".equalsIgnoreCase(flowtype)) {
                continue;
            }

            DynamicObjectCollection taskEntry = taskCenter.getDynamicObjectCollection("entryentity");
            if (taskEntry == null || taskEntry.size() == 0) {
                continue;
            }

            // Entries not in D or G, including failed and not-yet-run ones, are grouped by their
            // collaboration rule entity so validateDependencyData can look them up by class.
            for (DynamicObject entry : taskEntry) {
                String taskExecuteStatusEnt = entry.getString("taskexecutestatusent");

                // 跳过状态为 D、G 的分录
                if (StringUtils.equals(taskExecuteStatusEnt, "D") || StringUtils.equals(taskExecuteStatusEnt, "G")) {
                    continue;
                }

                // 按协作规则实体分组其余状态的任务分录
                List<DynamicObject> preTaskEntry = result.computeIfAbsent(entry.getString("collaruleclass"),
                        k -> Lists.newArrayListWithExpectedSize(10));
                preTaskEntry.add(entry);
            }
        }
        return result;
    }
}
