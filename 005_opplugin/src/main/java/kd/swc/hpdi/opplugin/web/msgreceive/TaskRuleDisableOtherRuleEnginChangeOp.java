/*
 * Before the operation's transaction, disables the policies linked to the current versions of the
 * selected task rules. Each record's boid is collected, current-version records with those ids are
 * loaded, TaskRuleHelper.getAllPolicyIds gathers their policy ids, and
 * TaskRuleHelper.disableHrPolicys runs on them. A failed response aborts the operation.
 */
package kd.swc.hpdi.opplugin.web.msgreceive;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.swc.hpdi.business.basedata.TaskRuleHelper;
import kd.swc.hpdi.common.entity.ResponseDTO;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 任务规则单停用版本方案时，处理其他任务规则的链接策略的版本
 *
 */
public class TaskRuleDisableOtherRuleEnginChangeOp extends AbstractOperationServicePlugIn {


    private static final Log LOGGER = LogFactory.getLog(TaskRuleDisableOtherRuleEnginChangeOp.class);


    @Override
    public void onPreparePropertys(PreparePropertysEventArgs args) {
        //获取字段集合
        List<String> fieldKeys = args.getFieldKeys();
        // boid must be loaded here because getCurrentPageDynamicObjects reads it from each
        // selected record.
        fieldKeys.add("boid");
        fieldKeys.add("iscurrentversion");
        fieldKeys.add("number");
        fieldKeys.add("name");
        fieldKeys.add("policy");
        fieldKeys.add("enable");
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs args) {
        DynamicObject[] historyDatas = args.getDataEntities();
        List<Long> ids = getCurrentPageDynamicObjects(historyDatas);
        if (!CollectionUtils.isEmpty(ids)) {
            ResponseDTO<Boolean> response = handlerPolicyData(ids);
            // On failure the error message is logged and a KDBizException with TaskRuleHelper's
            // default error code is thrown, so the operation stops before its transaction runs.
            if (!response.isSuccess()) {
                //停用异常
                LOGGER.error("TaskRuleDisableOtherRuleEnginChangeOp error.:{}" , response.getErrorMsg()) ;
                throw new KDBizException(TaskRuleHelper.getDefaultErrorCode());
            }
        }

    }

    /**
     * 获取当前版本任务规则单关联的策略id
     * @param historyDatas
     */
    private List<Long> getCurrentPageDynamicObjects(DynamicObject[] historyDatas){
        // Returns null when nothing is selected; the caller tests the result with
        // CollectionUtils.isEmpty before using it.
        if(historyDatas == null || historyDatas.length == 0L ){
            return null ;
        }
        List<Long> boIds = new ArrayList<>(10) ;
        for (int i = 0; i < historyDatas.length; i++) {
            DynamicObject hisDatas = historyDatas[i];
            long id = hisDatas.getLong("boid");
            // Records with boid 0 are skipped: boids 0, 101 and 102 give [101, 102], and only ids
            // 101 and 102 are then queried.
            if(id != 0L){
                boIds.add(id);
            }
        }
        // The query targets the entity this plugin is bound to, and falls back to hpdi_taskrule
        // when that entity has no extend name.
        String formId = billEntityType.getExtendName() ;
        if(StringUtils.isEmpty(formId)){
            formId = "hpdi_taskrule" ;
        }
        //根据boid获取需要处理的任务规则，并且版本是最新的
        SWCDataServiceHelper payRollActGrpOrm = new SWCDataServiceHelper(formId);
        QFilter idFilter = new QFilter("id", "in", boIds);
        QFilter currentVersionFilter = new QFilter("iscurrentversion", "=", "1");
        DynamicObject[] taskRuleObject = payRollActGrpOrm.query("id,name,number,policy", new QFilter[] { idFilter, currentVersionFilter });
        return TaskRuleHelper.getAllPolicyIds(taskRuleObject)  ;
    }

    private ResponseDTO<Boolean> handlerPolicyData(List<Long> ids) {
        return  TaskRuleHelper.disableHrPolicys(ids,null)  ;
    }


}
