/*
 * Checks imported task rule records in two passes. The first pass runs the per-record scene and
 * subscriber checks. It also collects creating org ids, boid values and collaboration rule ids
 * grouped by key, so that each database lookup later runs once for the whole batch. Between the
 * passes it builds three lookups: the rules each org may use, rule details by type, and the
 * audited versions of the records. The second pass uses these in validateCollaRule to check each
 * record's entries and its subscribed event against its audited version.
 */
package kd.swc.hpdi.opplugin.validator;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.swc.hpdi.business.basedata.TaskRuleHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * <p>
 * 导入校验：
 * 1.场景的所属应用只允许为薪资数据集成或薪资核算；
 * 2.已订阅业务事件需已订阅、可用且订阅方业务类型为算发薪管理，且不允许修改已审核数据的已订阅业务事件；
 * 3.协作规则需属于创建组织，且与已订阅业务事件一致。
 * </p>
 *
 */
public class TaskRuleImportValidator extends AbstractValidator {

    @Override
    public void validate() {
        ExtendedDataEntity[] dataList = this.getDataEntities();
        Set<Long> createOrgIdSet = new HashSet<>(16);
        // TaskRuleHelper.getCollaRuleIdByType fills this map. getPayRollActgMap later passes each
        // key to BaseDataServiceHelper.queryBaseData as the base data entity code, with the list
        // as the ids to look up.
        Map<String, List<Long>> idMap = new HashMap<>(16);
        Set<Long> boIdSet = new HashSet<>(16);
        for (ExtendedDataEntity extendedDataEntity : dataList) {
            this.validateScene(extendedDataEntity);
            this.validateSub(extendedDataEntity);
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            //创建组织
            createOrgIdSet.add(dataEntity.getLong("createorg.id"));
            boIdSet.add(dataEntity.getLong("boid"));
            DynamicObjectCollection entryEntity = dataEntity.getDynamicObjectCollection("entryentity");
            // Records without entries add no rule ids, but their org and boid are still collected
            // above.
            if (CollectionUtils.isEmpty(entryEntity)) {
                continue;
            }
            // 按业务类型收集协作规则ID
            TaskRuleHelper.getCollaRuleIdByType(idMap, dataEntity);
        }
        // 各创建组织下可用的协作规则
        Map<Long, Set<Long>> payRollActgMap = getPayRollActgMap(createOrgIdSet, idMap);
        // 按业务类型查询协作规则信息
        Map<String, Map<Long, DynamicObject>> collaRuleInfoMap = TaskRuleHelper.queryCollaRuleInfo(idMap,
            "msgsubscriber.id");
        // Built before the second pass because validateCollaRule compares each record with its
        // audited version.
        Map<Long, DynamicObject> hisObject = getHisObject(boIdSet);
        for (ExtendedDataEntity extendedDataEntity : dataList) {
            this.validateCollaRule(payRollActgMap, hisObject, extendedDataEntity, collaRuleInfoMap);
        }
    }

    /**
     * Finds audited, current-version records whose id equals one of the batch's boid values and
     * indexes them by id. This lets validateCollaRule find a record's audited version through its
     * own boid. An empty boid set or no hits give an empty map, and then the subscriber-change
     * check never fires.
     */
    private Map<Long, DynamicObject> getHisObject(Set<Long> boIdSet) {
        if (CollectionUtils.isEmpty(boIdSet)) {
            return Collections.emptyMap();
        }
        // 查询当前数据审核后的单据
        String formId = this.getEntityKey();
        // Falls back to hpdi_taskrule when the validator has no entity key.
        if (StringUtils.isEmpty(formId)) {
            formId = "hpdi_taskrule";
        }
        SWCDataServiceHelper helper = new SWCDataServiceHelper(formId);
        DynamicObject[] data = helper.query("id,boid,msgsubscriber.id",
            new QFilter[] {new QFilter("id", "in", boIdSet), new QFilter("status", "=", "C"),
                new QFilter("iscurrentversion", "=", "1")});
        if (data == null || data.length == 0) {
            return Collections.emptyMap();
        }
        Map<Long, DynamicObject> result = new HashMap<>(16);
        for (DynamicObject datum : data) {
            // 按id来存放数据
            result.put(datum.getLong("id"), datum);
        }
        return result;
    }

    private void validateCollaRule(Map<Long, Set<Long>> payRollActgMap, Map<Long, DynamicObject> hisObject,
        ExtendedDataEntity extendedDataEntity, Map<String, Map<Long, DynamicObject>> collaRuleInfoMap) {
        DynamicObject dataEntity = extendedDataEntity.getDataEntity();
        long msgSubId = dataEntity.getLong("msgsubscriber.id");
        long createOrgId = dataEntity.getLong("createorg.id");
        long boId = dataEntity.getLong("boid");
        DynamicObject hisObj = hisObject.get(boId);
        // A zero subscriber id on the incoming record skips this check, so an empty field is not
        // treated as a change; a record with no audited version is not checked at all.
        if (hisObj != null && msgSubId != 0 && hisObj.getLong("msgsubscriber.id") != msgSubId) {
            this.addErrorMessage(extendedDataEntity,
                ResManager.loadKDString("不允许修改已审核数据的“已订阅业务事件”，请重新填写后再试。",
                    "TaskRuleImportValidator_4", "swc-hpdi-opplugin"));
        }
        DynamicObjectCollection entryEntity = dataEntity.getDynamicObjectCollection("entryentity");
        if (CollectionUtils.isEmpty(entryEntity)) {
            return;
        }
        String tips =
            ResManager.loadKDString("只允许引入“使用组织”等于协作任务编排的“算发薪管理组织”的协作规则。",
                "TaskRuleImportValidator_6", "swc-hpdi-opplugin");
        // Same org rule, with wording that depends on the entity being imported; only
        // hpdi_taskarrange gets the second text.
        if ("hpdi_taskarrange".equals(this.getEntityKey())) {
            tips =
                ResManager.loadKDString("只允许引入“使用组织”等于协作任务编排的“薪酬管理组织”的协作规则。",
                    "TaskRuleImportValidator_7", "swc-hpdi-opplugin");
        }
        for (DynamicObject entry : entryEntity) {
            DynamicObject payRollActG = entry.getDynamicObject("collarule");
            if (payRollActG == null) {
                continue;
            }
            long tempId = payRollActG.getLong("id");
            // An org absent from the map falls back to an empty set, so every rule on such a
            // record fails. The message is added once per failing entry, so several entries repeat
            // it.
            Set<Long> orDefault = payRollActgMap.getOrDefault(createOrgId, new HashSet<>(16));
            if (!orDefault.contains(tempId)) {
                this.addErrorMessage(extendedDataEntity, tips);
            }
            String collaruletype = entry.getString("collaruletype");
            // Without a type there is no way to pick the rule-info map, so the subscriber
            // comparison below is skipped for this entry.
            if (StringUtils.isEmpty(collaruletype)) {
                this.addErrorMessage(extendedDataEntity,
                    ResManager.loadKDString("暂不支持该业务类型，请重新选择。", "TaskRuleImportValidator_5",
                        "swc-hpdi-opplugin"));
                continue;
            }
            Map<Long, DynamicObject> collaRuleInfos = collaRuleInfoMap.get(collaruletype);
            // A rule that the info query did not return is skipped here without an error.
            if (collaRuleInfos == null || collaRuleInfos.get(tempId) == null) {
                continue;
            }
            long subId = collaRuleInfos.get(tempId).getLong("msgsubscriber.id");
            // Example: a record subscribed to event 300 whose entry rule carries subscriber 301
            // gets this error; a rule with subscriber 300 passes.
            if (msgSubId != subId) {
                this.addErrorMessage(extendedDataEntity,
                    ResManager.loadKDString("该协作规则与协作任务编排的“已订阅业务事件”不一致，不允许引入，请重新填写后再试。",
                        "TaskRuleImportValidator_3", "swc-hpdi-opplugin"));
            }
        }
    }

    private void validateScene(ExtendedDataEntity extendedDataEntity) {
        DynamicObject dataEntity = extendedDataEntity.getDataEntity();
        // A scene without an application number passes. Otherwise only hpdi or hsas, compared
        // ignoring case, are accepted.
        String bizAppId = dataEntity.getString("scene.bizappid.number");
        if (SWCStringUtils.isEmpty(bizAppId)) {
            return;
        }
        if ((!"hpdi".equalsIgnoreCase(bizAppId)) && !"hsas".equalsIgnoreCase(bizAppId)) {
            this.addErrorMessage(extendedDataEntity,
                ResManager.loadKDString("只允许引入“所属应用”为薪资数据集成或薪资核算的场景，请重新填写后再试。",
                    "TaskRuleImportValidator_0", "swc-hpdi-opplugin"));
        }
    }

    private void validateSub(ExtendedDataEntity extendedDataEntity) {
        DynamicObject dataEntity = extendedDataEntity.getDataEntity();
        String subStatus = dataEntity.getString("msgsubscriber.substatus");
        long subscribeBd = dataEntity.getLong("msgsubscriber.subscribebd.id");
        String enable = dataEntity.getString("msgsubscriber.enable");
        // 订阅状态不为已订阅、不可用、订阅方业务类型不为算发薪时，不允许导入
        if (!"1".equals(subStatus) || !"1".equals(enable) || 107010 != subscribeBd) {
            this.addErrorMessage(extendedDataEntity,
                ResManager.loadKDString("只允许引入订阅方业务类型为算发薪管理，且已订阅并可用的“已订阅业务事件”，请重新填写后再试。",
                    "TaskRuleImportValidator_2", "swc-hpdi-opplugin"));
        }
    }

    /**
     * Maps each creating org to the collected rule ids that queryBaseData returns for that org
     * under each entity code, with one query per code and org. Example: org 100 and code X with
     * ids [1,2], where the query returns only 1, gives {100:[1]}, so an entry using rule 2 under
     * org 100 fails in validateCollaRule.
     */
    private static Map<Long, Set<Long>> getPayRollActgMap(Set<Long> createOrgIdSet,
        Map<String, List<Long>> idMap) {
        // 组织-协作规则IDs
        Map<Long, Set<Long>> payRollActgMap = new HashMap<>(16);
        for (Map.Entry<String, List<Long>> entity : idMap.entrySet()) {
            String entityCode = entity.getKey();
            // An empty key cannot serve as an entity code, so its ids are never checked against
            // any org.
            if (StringUtils.isEmpty(entityCode)) {
                continue;
            }
            // 查询各组织下可用的协作规则
            for (Long orgId : createOrgIdSet) {
                DynamicObjectCollection queryBaseData = BaseDataServiceHelper.queryBaseData(entityCode, orgId,
                    new QFilter("id", "in", entity.getValue()), "id");
                if (CollectionUtils.isEmpty(queryBaseData)) {
                    continue;
                }
                // 按组织存放协作规则
                Set<Long> tempIdSet = payRollActgMap.computeIfAbsent(orgId, item -> new HashSet<>(16));
                Set<Long> queryIdSet =
                    queryBaseData.stream().map(item -> item.getLong("id"))
                        .collect(Collectors.toSet());
                if (!CollectionUtils.isEmpty(queryIdSet)) {
                    tempIdSet.addAll(queryIdSet);
                }
            }
        }
        return payRollActgMap;
    }
}
