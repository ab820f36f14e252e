/*
 * Looks up collaboration task center records and saves task records in batches. The instance query
 * methods run through one ORM helper, bound at construction either to the given entity code or to
 * HPDICloudCollaHelper's current task number. They return only enabled records for one or several
 * message receive centers. The static batchSaveTask groups records by entity type and runs the
 * platform save operation once per group, joining any error or validation text into one failure
 * message. queryAllTaskCenterByMsgId reads every task center of a message center and flattens each
 * record into a plain map, grouped by flow type, for use as a request payload.
 */
package kd.swc.hpdi.business.msgreceive;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.print.core.ctrl.common.util.StringUtil;
import kd.bos.service.operation.OperationServiceImpl;
import kd.swc.hpdi.business.cloudcolla.HPDICloudCollaHelper;
import kd.swc.hpdi.common.entity.CollaResultEntity;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * @program: swc-hpdi-parent
 * @description: 任务中心
 */
public class TaskCenterDataHelper {

    /**
     * Used only by batchSaveTask, to log the exception that stopped a batch save.
     */
    private final static Log LOGGER = LogFactory.getLog(TaskCenterDataHelper.class);

    /**
     * Shared by the single-id query and the default multi-id overload. The entry fields are
     * included so returned rows carry their entryentity rows.
     */
    private static final String SELECT_PROPERTIES =
            "id,org,name,number,flowtype,orgmsgrecvcenter,executeseq,createtime,taskcreatemanner,taskexecutestatus,taskexecutedate," +
            "entryentity,entryentity.collaruleclass,entryentity.collarule,entryentity.taskexecutestatusent";

    /**
     * Every instance query goes through this helper. queryAllTaskCenterByMsgId builds its own
     * helper for the class it is given instead.
     */
    private SWCDataServiceHelper taskCenterOrm;

    public TaskCenterDataHelper() {
       this.taskCenterOrm = new SWCDataServiceHelper(HPDICloudCollaHelper.getInstance().getCurrentCollaTaskNumber());
    }

    public TaskCenterDataHelper(String entityCode) {
        // An empty or null entityCode falls back to the same entity code as the no-argument
        // constructor.
        if (StringUtil.isEmptyString(entityCode)) {
            this.taskCenterOrm = new SWCDataServiceHelper(HPDICloudCollaHelper.getInstance().getCurrentCollaTaskNumber());
        } else {
            this.taskCenterOrm = new SWCDataServiceHelper(entityCode);
        }
    }


    /**
     * 根据消息接收中心ID查询协作任务中心
     *
     * @param MsgRecieveId 消息接收中心ID
     */
    public DynamicObject[] getTaskCenterByMsgReceiveId(Long MsgRecieveId) {
        // Both null and 0 return null rather than an empty array, so callers must null-check the
        // result.
        if (MsgRecieveId == null || MsgRecieveId == 0L) {
            return null;
        }
        QFilter qFilter = new QFilter("orgmsgrecvcenter", "=", MsgRecieveId);
        // Only records whose enable field is "1" are returned.
        QFilter enableFilter = new QFilter("enable", "=", "1");
        //按执行顺序正序排序
        DynamicObject[] result = this.taskCenterOrm.query(SELECT_PROPERTIES,
                new QFilter[]{qFilter,enableFilter},"executeseq asc");
        return result;
    }


    /**
     * 根据消息接收中心ID集合查询协作任务中心
     *
     * @param MsgRecieveIds 消息接收中心ID集合
     */
    public DynamicObject[] getTaskCenterByMsgReceiveIds(List<Long> MsgRecieveIds) {
        return getTaskCenterByMsgReceiveIds(SELECT_PROPERTIES,MsgRecieveIds);
    }



    /**
     * 根据消息接收中心ID集合查询协作任务中心
     *
     * @param queryProperty 查询字段
     * @param MsgReceiveIds 消息接收中心ID集合
     */
    public DynamicObject[] getTaskCenterByMsgReceiveIds(String queryProperty,List<Long> MsgReceiveIds) {
        // A null or empty list returns null, not an empty array.
        if (MsgReceiveIds == null || MsgReceiveIds.size() ==0) {
            return null;
        }
        QFilter qFilter = new QFilter("orgmsgrecvcenter", "in", MsgReceiveIds);
        QFilter enableFilter = new QFilter("enable", "=", "1");
        //按消息Id正序排序
        DynamicObject[] result = this.taskCenterOrm.query(queryProperty,
                new QFilter[]{qFilter,enableFilter},"orgmsgrecvcenter.id asc");
        return result;
    }

    /**
     * Saves one same-type list through the local "save" operation, with three option flags set to
     * the string "true". On success it returns the same list. If it fails with no error info, it
     * returns fail(null). Otherwise it returns fail with every info joined by line separators.
     */
    private static CollaResultEntity<List<DynamicObject>> saveTask(List<DynamicObject> tasks) {
        OperateOption operateOption = OperateOption.create();
        operateOption.setVariableValue("ishasright", Boolean.toString(true));
        operateOption.setVariableValue("skipCheckDataPermission", Boolean.toString(true));
        operateOption.setVariableValue("strictvalidation", Boolean.toString(true));
        OperationResult saveResult = new OperationServiceImpl()
                .localInvokeOperation("save", tasks.toArray(new DynamicObject[0]),operateOption);
        if (saveResult.isSuccess()) {
            return new CollaResultEntity<List<DynamicObject>>().success(tasks);
        }
        List<IOperateInfo> allErrorOrValidateInfo = saveResult.getAllErrorOrValidateInfo();
        if (CollectionUtils.isEmpty(allErrorOrValidateInfo)) {
            return new CollaResultEntity<List<DynamicObject>>().fail(null);
        }
        StringBuilder msg = new StringBuilder();
        for (IOperateInfo iOperateInfo : allErrorOrValidateInfo) {
            // The first info is added without a separator, so infos a, b and c become "a",
            // newline, "b", newline, "c".
            if (msg.length() == 0) {
                msg.append(iOperateInfo);
                continue;
            }
            msg.append(System.lineSeparator()).append(iOperateInfo);
        }
        return new CollaResultEntity<List<DynamicObject>>().fail(msg.toString());
    }

    /**
     * An empty or null list succeeds at once. Records are grouped by entity type name because each
     * save call takes one list. For example, three type-A tasks and two type-B tasks give two save
     * calls.
     */
    public static CollaResultEntity<String> batchSaveTask(List<DynamicObject> tasks) {
        if (CollectionUtils.isEmpty(tasks)) {
            return new CollaResultEntity<String>().success(null);
        }
        Map<String, List<DynamicObject>> insertMap = new HashMap<>(16);
        for (DynamicObject task : tasks) {
            String type = task.getDynamicObjectType().getName();
            List<DynamicObject> tempList = insertMap.computeIfAbsent(type, (item) -> new ArrayList<>(10));
            tempList.add(task);
        }
        if (CollectionUtils.isEmpty(insertMap)) {
            return new CollaResultEntity<String>().success(null);
        }
        try {
            // A failed group throws out of forEach, so the remaining groups are skipped. HashMap
            // order decides which groups were saved first, and this method does nothing to undo
            // them.
            insertMap.forEach((type, dataList) -> {
                CollaResultEntity<List<DynamicObject>> listCollaResultEntity = saveTask(dataList);
                if (!listCollaResultEntity.isSuccess()) {
                    throw new KDBizException(listCollaResultEntity.getMsg());
                }
            });
        } catch (Exception ex) {
            LOGGER.info("[colla] save colla task error.", ex);
            // The failure message handed back is the exception text, which for a failed save is
            // the joined validation text from saveTask.
            return new CollaResultEntity<String>().fail(ex.getMessage());
        }
        return new CollaResultEntity<String>().success(null);
    }

    /**
     * Flattens one record into camelCase keys, reading person, employee and rule fields by their
     * paths. A null record gives an empty map, which the caller skips. The "entryEntity" list is
     * added only when the record has entry rows.
     */
    private Map<String, Object> convertTaskCenterToMap(DynamicObject taskCenter) {
        if (taskCenter == null) {
            return Collections.emptyMap();
        }
        String typeName = taskCenter.getDynamicObjectType().getName();
        Map<String, Object> result = new HashMap<>(16);
        result.put("flowType", taskCenter.getString("flowtype"));
        result.put("cmpEmpId", taskCenter.getLong("cmpemp.id"));
        result.put("depEmpId", taskCenter.getLong("depemp.id"));
        result.put("employeeId", taskCenter.getLong("employee.id"));
        result.put("msgSubId", taskCenter.getLong("orgmsgrecvcenter.id"));
        result.put("personId", taskCenter.getLong("person.id"));
        result.put("taskCenterClass", typeName);
        result.put("taskCenterId", taskCenter.getLong("id"));
        DynamicObjectCollection entry = taskCenter.getDynamicObjectCollection("entryentity");
        if (CollectionUtils.isEmpty(entry)) {
            return result;
        }
        List<Map<String, Object>> entryEntity = (List<Map<String, Object>>)result.computeIfAbsent("entryEntity", (item) -> new ArrayList(10));
        for (DynamicObject dynamicObject : entry) {
            Map<String, Object> tempMap = new HashMap<>(16);
            tempMap.put("executeStatus", dynamicObject.getString("taskexecutestatusent"));
            tempMap.put("isManualVerify", dynamicObject.getBoolean("ismanualverify"));
            tempMap.put("payRollActGrpId", dynamicObject.getLong("collarule.id"));
            tempMap.put("payRollActGrpClass", dynamicObject.getString("collaruleclass"));
            tempMap.put("payRollActGrpVid", dynamicObject.getLong("collarulev.id"));
            tempMap.put("centerEntId", dynamicObject.getLong("id"));
            tempMap.put("result", dynamicObject.getString("result"));
            entryEntity.add(tempMap);
        }
        return result;
    }

    /**
     * 根据消息ID查询所有任务数据，按流程类型分组
     * @param tcClass
     * @param msgCenterId
     */
    public Map<String, List<Map<String, Object>>> queryAllTaskCenterByMsgId(String tcClass, long msgCenterId) {
        // A separate helper is bound to tcClass, so this method does not depend on which entity
        // this instance was built for.
        SWCDataServiceHelper helper = new SWCDataServiceHelper(tcClass);
        DynamicObject[] query = helper.query(
                "id,employee,person,depemp,cmpemp,flowtype,orgmsgrecvcenter,collaruleclass,collarule,collarulev,taskexecutestatusent,ismanualverify,result",
                new QFilter[]{new QFilter("orgmsgrecvcenter.id", "=", msgCenterId)});
        // No matching rows gives an empty map, not null.
        if (query == null || query.length < 1) {
            return Collections.emptyMap();
        }
        Map<String, List<Map<String, Object>>> result = new HashMap<>(16);
        for (DynamicObject dynamicObject : query) {
            String flowType = dynamicObject.getString("flowtype");
            // A blank or null flow type is grouped under "0". For example, rows with flow types
            // "1", "" and null give the keys "1" and "0".
            if (SWCStringUtils.isEmpty(flowType)) {
                flowType = "0";
            }
            List<Map<String, Object>> tempList = result.computeIfAbsent(flowType, (item) -> new ArrayList<>(10));
            Map<String, Object> tempMap = convertTaskCenterToMap(dynamicObject);
            if (!CollectionUtils.isEmpty(tempMap)) {
                tempList.add(tempMap);
            }
        }
        return result;
    }

}
