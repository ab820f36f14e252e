/*
 * Builds an unsaved collaboration task from a map of message data: header fields, a generated id
 * and number, and one execution-rule entry row per entry of the task arrangement version. When a
 * verify bill is given, rule versions for those rows come from its collaruleventry rows, reindexed
 * by rule class and boid. Otherwise initTaskCenterEntry collects the rule ids, and
 * queryAndSetPayRollActv looks the versions up afterwards. The entity type used throughout is the
 * one HPDICloudCollaHelper matches to the task arrangement's entity name.
 */
package kd.swc.hpdi.business.service.impl;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.ORM;
import kd.bos.orm.util.Assert;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.swc.hpdi.business.cloudcolla.HPDICloudCollaHelper;
import kd.swc.hpdi.business.service.ICollaTaskService;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;

import org.apache.commons.collections4.MapUtils;

/**
 * <p>
 * 协作任务公共处理实现
 * </p>
 */
class CommonCollaTaskServiceImpl implements ICollaTaskService {

    @Override
    public DynamicObject createCollaTaskFromMap(Map<String, Object> fieldDataMap) {
        // 根据消息内容，生成对应的协作任务
        DynamicObject msgReceiveLog = (DynamicObject) fieldDataMap.get("msgReceiveLog");
        DynamicObject bu = (DynamicObject) fieldDataMap.get("bu");
        DynamicObject taskArrange = (DynamicObject) fieldDataMap.get("taskArrange");
        DynamicObject taskArrangeV = (DynamicObject) fieldDataMap.get("taskArrangeV");
        DynamicObject verifyBill = (DynamicObject) fieldDataMap.get("verifyBill");
        // msgReceiveLog, bu and taskArrangeV must be present; msgReceiveLog also feeds the task
        // name, and taskArrangeV supplies the entry rows.
        Assert.notNull(msgReceiveLog);
        Assert.notNull(bu);
        Assert.notNull(taskArrangeV);
        String executeType = (String) fieldDataMap.get("executeType");
        Integer executeSeq = (Integer) fieldDataMap.get("executeSeq");
        if (SWCStringUtils.isEmpty(executeType)) {
            executeType = "manner";
        }
        // The matched entity number is reused for the empty object, the code rule lookup and the
        // id generation.
        String collaTaskNumber = HPDICloudCollaHelper.getInstance()
            .matchCollaTaskNumber(taskArrange.getDataEntityType().getName());

        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper(collaTaskNumber);
        DynamicObject taskCenterDyobj = serviceHelper.generateEmptyDynamicObject();
        taskCenterDyobj.set("orgmsgrecvcenter", msgReceiveLog);
        taskCenterDyobj.set("org", bu);
        taskCenterDyobj.set("executeseq", executeSeq);
        if (verifyBill != null) {
            taskCenterDyobj.set("sumverifybillid", verifyBill.getPkValue());
        }
        taskCenterDyobj.set("changetime", fieldDataMap.get("changeTime"));
        taskCenterDyobj.set("flowtype", fieldDataMap.get("flowType"));
        taskCenterDyobj.set("orgteam", fieldDataMap.get("orgTeam"));
        taskCenterDyobj.set("dutyworkrole", fieldDataMap.get("dutyWorkRole"));
        // 创建人员、修改人员 默认当前用户
        long userId = RequestContext.get().getCurrUserId();
        taskCenterDyobj.set("creator", userId);
        taskCenterDyobj.set("modifier", userId);
        Date date = new Date();
        taskCenterDyobj.set("createtime", date);
        taskCenterDyobj.set("modifytime", date);
        // 名称
        taskCenterDyobj.set("name", ResManager.loadKDString("{0}任务", "TaskCenterCreateAsyncHelper_1",
            "swc-hpdi-business", msgReceiveLog.getString("name")));
        // 根据编码规则生成编码
        taskCenterDyobj.set("number", CodeRuleServiceHelper.readNumber(collaTaskNumber, taskCenterDyobj, null));
        taskCenterDyobj.set("enable", "1");
        // 数据状态默认创建中
        taskCenterDyobj.set("status", "C");
        // 任务生成方式默认为系统生成
        taskCenterDyobj.set("taskcreatemanner", "B");
        // 任务执行状态默认待执行
        taskCenterDyobj.set("taskexecutestatus", "B");
        taskCenterDyobj.set("id", ORM.create().genLongId(collaTaskNumber));
        // MapUtils.getLong yields null when a key is absent or cannot be read as a number, so the
        // person, employee, depemp and cmpemp fields may be left null.
        taskCenterDyobj.set("person", MapUtils.getLong(fieldDataMap, "personId"));
        taskCenterDyobj.set("employee", MapUtils.getLong(fieldDataMap, "employeeId"));
        taskCenterDyobj.set("depemp", MapUtils.getLong(fieldDataMap, "depempId"));
        taskCenterDyobj.set("cmpemp", MapUtils.getLong(fieldDataMap, "cmpempId"));

        // 生成执行规则单据体
        taskCenterDyobj.set("entryentity",
            serviceHelper.generateEmptyEntryCollection(taskCenterDyobj, "entryentity"));

        // Stays empty when no verify bill is given, which later makes initTaskCenterEntry fall
        // back to a separate rule version query.
        Table<String, Long, DynamicObject> crTable = HashBasedTable.create();
        // 查询校验数据
        if (verifyBill != null) {
            DynamicObjectCollection collaRuleEntryV = verifyBill.getDynamicObjectCollection("collaruleventry");
            Map<String, Set<Long>> idMap = new HashMap<>();
            // Groups rule version ids by rule class and skips rows with an empty class or a zero
            // id. For example, two rows of class A with id 5 and one row of class B with id 7 give
            // {A=[5], B=[7]}, so each duplicate is queried once.
            collaRuleEntryV.stream().forEach(item -> {
                String collaRuleVClass = item.getString("collarulevclass");
                long collaRuleVid = item.getLong("collarulev.id");
                if (SWCStringUtils.isEmpty(collaRuleVClass) || collaRuleVid == 0) {
                    return;
                }
                Set<Long> tempIds = idMap.computeIfAbsent(collaRuleVClass, it -> new HashSet<>(16));
                tempIds.add(collaRuleVid);
            });
            crTable = HPDICloudCollaHelper.getInstance().queryMultiClassObject(idMap);
        }

        // 按协作规则类型与规则id(boid)重新索引规则版本
        Table<String, Long, DynamicObject> crVTable = HashBasedTable.create();
        // Each version is re-put under its rule class and its boid, so a version with boid 5
        // becomes reachable as (class, 5), matching the collarule.id of the entry rows. If two
        // versions share a class and boid, only the last one put is kept.
        if (!crTable.isEmpty()) {
            for (Table.Cell<String, Long, DynamicObject> cell : crTable.cellSet()) {
                crVTable.put(cell.getRowKey(), cell.getValue().getLong("boid"), cell.getValue());
            }
        }
        // 初始化单据体信息
        initTaskCenterEntry(taskCenterDyobj, taskArrangeV, crVTable);
        return taskCenterDyobj;
    }

    /**
     * Appends one entry row per arrangement entry with a non-empty collaruletype, using a stub
     * rule of that class that holds only the arrangement's rule id, then sets taskexecutenum to
     * zero. A row gets a version from crVTable and is marked for manual verification only when
     * verify data exists, the arrangement entry asks for manual verification, and a version is
     * found for its class and rule id. When crVTable is null or empty, all versions are fetched
     * afterwards in one query.
     */
    private void initTaskCenterEntry(DynamicObject taskCenter, DynamicObject taskArrangeV,
        Table<String, Long, DynamicObject> crVTable) {
        Map<String, Set<Long>> waitQueryCrIdMap = new HashMap<>(16);
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper(taskCenter.getDynamicObjectType().getName());
        DynamicObjectCollection taskCenterEnts = taskCenter.getDynamicObjectCollection("entryentity");
        DynamicObjectCollection taskArrangeEnts = taskArrangeV.getDynamicObjectCollection("entryentity");
        boolean empty = crVTable == null || crVTable.isEmpty();
        for (DynamicObject taskArrangeEnt : taskArrangeEnts) {
            DynamicObject newEntryDy = serviceHelper.generateEmptyEntryDynamicObject(taskCenter, "entryentity");
            // seq counts the rows appended so far, so the first kept row gets 1 and skipped
            // entries do not advance it.
            newEntryDy.set("seq", taskCenterEnts.size() + 1);
            String collaRuleClass = taskArrangeEnt.getString("collaruletype");
            if (SWCStringUtils.isEmpty(collaRuleClass)) {
                continue;
            }
            SWCDataServiceHelper srHelper = new SWCDataServiceHelper(collaRuleClass);
            DynamicObject collaRule = srHelper.generateEmptyDynamicObject();
            collaRule.set("id", taskArrangeEnt.get("collarule.id"));
            newEntryDy.set("collarule", collaRule);
            newEntryDy.set("stopexecafterfail", taskArrangeEnt.get("stopexecafterfail"));
            newEntryDy.set("taskexecutestatusent", "B");
            newEntryDy.set("executefailmsgent", " ");
            newEntryDy.set("taskexecutetime", null);
            newEntryDy.set("taskexecmanner", " ");
            newEntryDy.set("taskexecuser", 0);
            long collaRuleId = newEntryDy.getLong("collarule.id");
            newEntryDy.set("ismanualverify", Boolean.FALSE);
            newEntryDy.set("collaruleclass", collaRuleClass);
            DynamicObject collaRuleV = null;
            if (!empty) {
                collaRuleV = crVTable.get(collaRuleClass, collaRuleId);
            }
            if (!empty && taskArrangeEnt.getBoolean("ismanualverify") && collaRuleV != null) {
                newEntryDy.set("collarulev", collaRuleV);
                newEntryDy.set("ismanualverify", Boolean.TRUE);
            }
            Set<Long> collaRuleIds = waitQueryCrIdMap.computeIfAbsent(collaRuleClass,
                item -> new HashSet<>(16));
            collaRuleIds.add(collaRuleId);
            taskCenterEnts.add(newEntryDy);
        }
        // 无校验数据时，另行查询并设置协作规则版本
        if (empty) {
            queryAndSetPayRollActv(taskCenterEnts, waitQueryCrIdMap);
        }
        taskCenter.set("taskexecutenum", 0);
    }

    /**
     * Fills collarulev on the entry rows from one batched query keyed by rule class and rule id.
     * Rows with an empty class or a zero rule id are skipped, and a missing match sets collarulev
     * to null. An empty query result leaves every row unchanged.
     */
    private void queryAndSetPayRollActv(DynamicObjectCollection taskCenterEnts,
        Map<String, Set<Long>> waitQueryActgIds) {
        // 查询协作规则版本
        Table<String, Long, DynamicObject> crTable = HPDICloudCollaHelper.getInstance()
            .queryMultiClassObject(waitQueryActgIds);
        if (crTable.isEmpty()) {
            return;
        }
        for (DynamicObject taskCenterEnt : taskCenterEnts) {
            long collaRuleId = taskCenterEnt.getLong("collarule.id");
            String crClass = taskCenterEnt.getString("collaruleclass");
            if (SWCStringUtils.isEmpty(crClass) || collaRuleId == 0) {
                continue;
            }
            taskCenterEnt.set("collarulev", crTable.get(crClass, collaRuleId));
        }
    }

}
