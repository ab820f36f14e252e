/*
 * Runs collaboration tasks from the task center when the execute operation is invoked. The
 * platform first loads the fields in SAVE_FIELDS and runs the two validators. Inside the
 * transaction, each entry's collaboration rule object is swapped for one queried per rule class,
 * and each task's status is reset to running. The business event at position executeseq of the
 * task's subscribed message is then picked out. Tasks with no such event are marked failed and all
 * tasks are saved. Only the tasks that have an event are handed to the async helper, one by one
 * and in input order, together with the execution manner taken from the operation option.
 */
package kd.swc.hpdi.opplugin.web.basedata;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.common.collect.Table;

import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.swc.hpdi.business.cloudcolla.HPDICloudCollaHelper;
import kd.swc.hpdi.business.msgreceive.HPDICollaMsgServiceHelper;
import kd.swc.hpdi.business.msgreceive.TaskCenterExecuteAsyncHelper;
import kd.swc.hpdi.common.entity.CoreHRMessageContentEntity;
import kd.swc.hpdi.opplugin.validator.basedate.TaskCenterExecuteDataStatusValidator;
import kd.swc.hpdi.opplugin.validator.basedate.TaskCenterExecuteTaskValidator;

/**
 * @see 人员任务中心执行任务操作 op
 */
public class TaskCenterExecuteTaskOp extends AbstractOperationServicePlugIn {

    private static final Log LOGGER = LogFactory.getLog(TaskCenterExecuteTaskOp.class);

    /**
     * Field keys loaded for each task so the later steps can read and write them, including the
     * nested message-center and entry fields; the update in beginOperationTransaction saves
     * objects that carry these properties.
     */
    private static final String[] SAVE_FIELDS = {
            "executeseq",   // 任务执行顺序
            "enable",       // 状态
            "taskexecutestatus",     // 任务执行状态
            "taskrule",     // 任务规则
            "taskrulev",    // 规则版本
            "orgmsgrecvcenter.msgsubno",      // 订阅编号
            "orgmsgrecvcenter.msgcontent",    // 业务事件内容
            "orgmsgrecvcenter.taskcreatestatus",    // 协作任务创建生成状态
            "orgmsgrecvcenter.msgaction.actiontype",    // 动作
            "orgmsgrecvcenter.enable",    // 状态
            "taskexecutenum",   // 任务执行次数
            "orgmsgrecvcenter.msgcontent",    // 消息内容
            "taskexecutedate",  // 最近任务执行时间
            "executefailmsg",   // 执行失败原因
            "entryentity",
            "entryentity.seq",  // 序号
            "entryentity.collarule",    // 协作规则
            "entryentity.collarule.sourcevid",    // 源id
            "entryentity.collarulev",   // 规则版本
            "entryentity.collarule",   // 任务规则名称
            "entryentity.collarulev",   // 版本号
            "entryentity.collaruleclass",   // 协作规则类型
            "entryentity.stopexecafterfail", // 失败后是否终止后续执行
            "entryentity.taskexecutestatusent",   // 协作规则执行状态
            "entryentity.executefailmsgent",  // 执行失败原因
            "entryentity.taskexecutetime",    // 协作规则执行完成时间
            "entryentity.taskexecmanner",   // 协作规则执行方式
            "entryentity.taskexecuser", // 执行人
            "entryentity.ismanualverify", // 是否人工核实
            "entryentity.result",   // 结果
            "flowtype",     // 单据类型
            "sumverifybillid",  // 核实单 ID
            "org"       // 创建组织
    };

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs args) {
        List<String> fieldKeys = args.getFieldKeys();
        // Appends to the existing list instead of replacing it, so keys requested elsewhere stay
        // loaded.
        fieldKeys.addAll(Arrays.asList(SAVE_FIELDS));
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        args.addValidator(new TaskCenterExecuteTaskValidator());
        args.addValidator(new TaskCenterExecuteDataStatusValidator());
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs args) {
        DynamicObject[] dataEntities = args.getDataEntities();
        // peek 中的筛选不改变结果，数据行全部保留
        dataEntities = Arrays.stream(dataEntities)
                .peek(ent -> ent.getDynamicObjectCollection("entryentity").stream().filter(dt -> dt.getString("taskexecutestatusent").equals("D")))
                .toArray(DynamicObject[]::new);
        // The stream keeps every entity in its original order, so the array stored on the
        // inherited field matches the input one for one.
        this.dataEntities = dataEntities;
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs args) {
        super.beginOperationTransaction(args);
        DynamicObject[] dataEntities = args.getDataEntities();
        // 重新设置协作规则实现类
        resetCollaRuleDyn(dataEntities);
        // 获取协作规则执行方式
        String taskExecManner = getOption().getVariableValue("taskexecmanner", "manual");
        // A LinkedHashMap keeps the input order, so tasks are dispatched in the order they
        // arrived; each task contributes at most one entry.
        Map<DynamicObject, CoreHRMessageContentEntity> executeData = new LinkedHashMap<>(dataEntities.length);
        for (DynamicObject dataEntity : dataEntities) {
            // 重置运行状态
            resetTaskRunStatus(dataEntity);
            // 业务事件解析
            Integer executeSeq = dataEntity.getInt("executeseq");
            // Splits the task's received message into its individual business events; executeseq
            // then selects the one this task handles.
            List<CoreHRMessageContentEntity> msgEntities =
                    HPDICollaMsgServiceHelper.getInstance().splitMsgReceiveLog(dataEntity.getDynamicObject("orgmsgrecvcenter"));
            // executeseq is 1-based: a value of 1 selects element 0, while 0 or less gives a
            // negative index that the check below rejects.
            Integer index = executeSeq - 1;
            // A null list, a seq of 0, or a seq past the end (for example seq 3 with two events)
            // fails the task instead of throwing.
            if (msgEntities == null || index < 0 || index >= msgEntities.size()) {
                String msg =
                        ResManager.loadKDString("该协作任务的已订阅业务事件中没有任何有效数据。", "TaskCenterExecuteTaskOp_0",
                                "swc-hpdi-opplugin", new Object[0]);
                // Overrides the C set by resetTaskRunStatus, so this task is saved as failed and
                // is never put into executeData.
                dataEntity.set("taskexecutestatus", "E");
                dataEntity.set("executefailmsg", msg);
            } else {
                executeData.put(dataEntity, msgEntities.get(index));
            }
        }
        // 更新数据
        SaveServiceHelper.update(dataEntities);
        // 运行协作规则
        LOGGER.info("[colla]: before task center execute task, executeData.size() = {}", executeData.size());
        // Dispatch runs after the update, so the reset and failure states are written first; the
        // manner defaults to manual when the caller set no taskexecmanner option.
        executeData.forEach((key, value) -> {
            LOGGER.info("[colla]: mannal run colla task, msgEntity = {}", value);
            TaskCenterExecuteAsyncHelper.getInstance().executeTask(key, value, taskExecManner);
        });
    }

    /**
     * 重新设置协作规则实现类.
     *
     * @param dataEntities 待执行数据
     */
    private void resetCollaRuleDyn(DynamicObject[] dataEntities) {
        // Groups the rule ids of every entry of every task by rule class, queries the full rule
        // objects for all classes in one call, then writes each entry's looked-up object back into
        // its collarule field.
        HPDICloudCollaHelper collaHelper = HPDICloudCollaHelper.getInstance();
        Map<String, Set<Long>> param = Maps.newHashMapWithExpectedSize(4);
        Arrays.stream(dataEntities).forEach(ent -> ent.getDynamicObjectCollection("entryentity").stream().forEach(obj -> {
            // The set collapses ids repeated across tasks, so each rule is requested once per
            // class.
            Set<Long> collaRuleIds = param.computeIfAbsent(obj.getString("collaruleclass"), k -> Sets.newHashSetWithExpectedSize(16));
            collaRuleIds.add(obj.getLong("collarule.id"));
        }));
        Table<String, Long, DynamicObject> collaRuleClassIds = collaHelper.queryMultiClassObject(param);
        // When nothing comes back, the entries keep the rule objects they were loaded with.
        if (collaRuleClassIds == null || collaRuleClassIds.isEmpty()) {
            return;
        }
        Arrays.stream(dataEntities).forEach(ent -> ent.getDynamicObjectCollection("entryentity").stream().forEach(obj -> {
            // If the table is non-empty but lacks an entry's class and id pair, the Table lookup
            // returns null and that null is what gets set.
            obj.set("collarule", collaRuleClassIds.get(obj.getString("collaruleclass"), obj.getLong("collarule.id")));
        }));
    }

    /**
     * 重置协作任务执行状态.
     *
     * <p>
     * 1. 如果子单据体为已执行状态，则不处理；
     * </p>
     *
     * @param dataEntity 待执行数据
     */
    private void resetTaskRunStatus(DynamicObject dataEntity) {
        // 母单据体属性
        dataEntity.set("taskexecutestatus", "C");
        // The execution date is stamped at reset time, before any rule has run.
        dataEntity.set("taskexecutedate", new Date());
        // Clearing the old failure text keeps a previous run's reason from remaining after this
        // run.
        dataEntity.set("executefailmsg", "");
        // 子单据体属性
        DynamicObjectCollection entryEnties = dataEntity.getDynamicObjectCollection("entryentity");
        for (DynamicObject entity : entryEnties) {
            String taskStatus = entity.getString("taskexecutestatusent");
            // 已执行，则不需要处理
            if ("D".equals(taskStatus)) {
                // Entries already in D keep their status, time, executor and result; only
                // unfinished entries are reset to B.
                continue;
            }
            entity.set("taskexecutestatusent", "B");
            entity.set("executefailmsgent", "");
            entity.set("taskexecutetime", "");
            entity.set("taskexecmanner", null);
            entity.set("taskexecuser", null);
            entity.set("result", null);
        }
    }
}
