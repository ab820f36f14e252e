/*
 * Registers validators for task rule saves and, on imports only, cleans up imported references
 * before the transaction. The option variable importtype marks an import. When it is set, the
 * import validator is added, and each bill's policy and entry rule designs are cleared unless they
 * belong to the bill's scene. The fields loaded in onPreparePropertys include the nested scene ids
 * that this cleanup compares.
 */
package kd.swc.hpdi.opplugin.web.msgreceive;

import java.util.List;

import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.orm.util.CollectionUtils;
import kd.swc.hpdi.opplugin.validator.TaskRuleImportValidator;
import kd.swc.hpdi.opplugin.validator.TaskRuleSaveValidator;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * 任务规则保存操作
 *
 */
public class TaskRuleSaveOp extends AbstractOperationServicePlugIn  {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs args) {
        //获取字段集合
        List<String> fieldKeys = args.getFieldKeys();
        fieldKeys.add("collarule");
        fieldKeys.add("collarule.id");
        fieldKeys.add("collaruletype");
        fieldKeys.add("boid");
        //是否规则消息收集器订阅
        fieldKeys.add("collarule.msgsubscriber");
        fieldKeys.add("enable");
        //场景
        fieldKeys.add("scene");
        fieldKeys.add("createorg");
        //消息订阅单状态
        fieldKeys.add("msgsubscriber.substatus");
        fieldKeys.add("msgsubscriber.subscribebd.id");
        fieldKeys.add("msgsubscriber.enable");
        //策略
        fieldKeys.add("policy");
        fieldKeys.add("policy.scene");

        //人工审核
        fieldKeys.add("entryentity");
        fieldKeys.add("entryentity.ismanualverify");
        fieldKeys.add("entryentity.ruledesign");
        fieldKeys.add("entryentity.ruledesign.scene");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        args.addValidator(new TaskRuleSaveValidator());

        RefObject<String> refObject = new RefObject();
        // The option is read here and again in beforeExecuteOperationTransaction; a non-empty
        // importtype marks the save as an import.
        this.getOption().tryGetVariableValue("importtype", refObject);
        String importType = (String)refObject.getValue();

        if(!SWCStringUtils.isEmpty(importType)){
            // 如果是导入操作，直接校验规则设计器和场景是否是同一个场景
            args.addValidator(new TaskRuleImportValidator());

        }
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs args) {
        super.beforeExecuteOperationTransaction(args);

        RefObject<String> refObject = new RefObject();
        this.getOption().tryGetVariableValue("importtype", refObject);
        String importType = (String)refObject.getValue();

        if(SWCStringUtils.isEmpty(importType)){
            return;
        }



        DynamicObject[] entities = args.getDataEntities();
        if(entities == null || entities.length == 0){
            return;
        }
        for (DynamicObject entity : entities) {
            long sceneId = entity.getLong("scene.id");

            long policySceneId = entity.getLong("policy.scene.id");
            //导入时策略与场景不一致则清空策略
            if(sceneId == 0L || policySceneId != sceneId ){
                entity.set("policy",null);
            }
            DynamicObjectCollection entryEntities = entity.getDynamicObjectCollection("entryentity");
            if(CollectionUtils.isEmpty(entryEntities)){
                continue;
            }
            for (DynamicObject entryEntity : entryEntities){
                // With no scene, manual verification is switched off first, so the check below
                // fails and the rule design is cleared on every row.
                if(sceneId ==0L){
                    entryEntity.set("ismanualverify",Boolean.FALSE);
                }
                long ruleSceneId = entryEntity.getLong("ruledesign.scene.id");
                // A row keeps its rule design only when it is marked for manual verification and
                // the design's scene equals the bill's scene. For scene 5, a manual row with
                // design scene 5 is kept, while a non-manual row loses its design whatever its
                // scene.
                if(entryEntity.getBoolean("ismanualverify") && ruleSceneId == sceneId){
                    continue;
                }
                entryEntity.set("ruledesign",null);
            }
        }

    }
}
