/*
 * When task rules are enabled, creates a dispatcher job and schedule plan for each rule that is
 * not set to run immediately. It then copies each rule's job and schedule references onto its
 * history rows. The whole step is skipped for the hpdi_taskarrange form. The loop fills two maps
 * keyed by rule id, and updateHisTables applies them to rows whose boid matches.
 */
package kd.swc.hpdi.opplugin.web.basedata;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.serialization.DcJsonSerializer;
import kd.bos.dataentity.serialization.DynamicObjectSerializationBinder;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.swc.hpdi.business.basedata.JobDispatcherHelper;
import kd.swc.hpdi.opplugin.validator.TaskRuleUniqueValidator;
import kd.swc.hsbp.business.historynew.BaseDataHisHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

public class TaskRuleEnableOp extends AbstractOperationServicePlugIn {
    /**
     * This serializer is bound to the hpdi_taskruleschplan type, built once per plug-in instance
     * and passed to createPlan for every scheduled rule.
     */
    private DcJsonSerializer schDcSerializer = new DcJsonSerializer(
            new DynamicObjectSerializationBinder(new DynamicObjectType("hpdi_taskruleschplan")));

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs args) {
        List<String> fieldKeys = args.getFieldKeys();
        fieldKeys.add("execplanjson");
        fieldKeys.add("immediately");
        fieldKeys.add("job");
        fieldKeys.add("schedule");
        fieldKeys.add("msgsubscriber");
        fieldKeys.add("status");
        fieldKeys.add("createorg");
        fieldKeys.add("number");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs event) {
        super.onAddValidators(event);

        // 任务规则唯一性校验
        event.addValidator(new TaskRuleUniqueValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs args) {
        String formId = this.billEntityType.getExtendName();
        if ("hpdi_taskarrange".equals(formId)) {
            return;
        }
        DynamicObject[] dataEntities = args.getDataEntities();
        Map<Long, DynamicObject> jobMap = new HashMap<>(16);
        Map<Long, DynamicObject> planMap = new HashMap<>(16);

        List<Long> idList = new ArrayList<>();

        for (DynamicObject dataEntity : dataEntities) {
            // Rules set to run immediately get no job or plan and stay out of idList, so their
            // history rows are not touched.
            if (!dataEntity.getBoolean("immediately")) {
                String jobId = JobDispatcherHelper.getInstance()
                        .createJob(dataEntity);

                // The plan is tied to the id that createJob returns, so the job must be created
                // first.
                JobDispatcherHelper.getInstance()
                        .createPlan(jobId, dataEntity, schDcSerializer);

                idList.add(dataEntity.getLong("id"));
                // job and schedule are read from the entity after both helper calls. The maps are
                // keyed by the rule id, which history rows carry as boid.
                jobMap.put(dataEntity.getLong("id"), dataEntity.getDynamicObject("job"));
                planMap.put(dataEntity.getLong("id"), dataEntity.getDynamicObject("schedule"));
            }
        }

        // 回填历史表的调度字段
        updateHisTables(jobMap, planMap, idList);
    }

    private void updateHisTables(Map<Long, DynamicObject> jobMap, Map<Long, DynamicObject> planMap, List<Long> idList) {
        SWCDataServiceHelper taskRuleHelper = new SWCDataServiceHelper("hpdi_taskrule");
        QFilter idFilter = new QFilter("boid", "in", idList);
        // This limits the update to rows with datastatus 1 that the shared history-version filter
        // also accepts.
        idFilter.and("datastatus", "=", "1");
        BaseDataHisHelper.addHisVerFilter(idFilter);
        DynamicObject[] taskRuleObjs = taskRuleHelper.query("boid,job,schedule", new QFilter[]{idFilter});
        for (DynamicObject taskRuleObj : taskRuleObjs) {
            taskRuleObj.set("job", jobMap.get(taskRuleObj.getLong("boid")));
            taskRuleObj.set("schedule", planMap.get(taskRuleObj.getLong("boid")));
        }
        taskRuleHelper.update(taskRuleObjs);
    }

}
