package kd.swc.hpdi.formplugin.web.basedata;

import java.util.EventObject;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.serialization.DcJsonSerializer;
import kd.bos.dataentity.serialization.DynamicObjectSerializationBinder;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 任务执行调度计划子页面（hpdi_taskruleschplan），嵌在任务规则页面中。
 * <p>
 * It starts from the plan JSON that TaskRuleCommonEdit hands over in the custom parameter
 * execplanjson, marks "pagechange" in the rule page's cache when the plan is edited, and on
 * donothing_cachemodel leaves the plan as JSON in the rule page's cache (taskruleschplanjson),
 * from where the rule page copies it into execplanjson.
 * </p>
 */
public class TaskRuleSchPlanEdit extends AbstractFormPlugin {

    private static final String EXEC_PLAN_JSON = "execplanjson";

    private final DcJsonSerializer schDcSerializer =
        new DcJsonSerializer(new DynamicObjectSerializationBinder(new DynamicObjectType("hpdi_taskruleschplan")));

    @Override
    public void afterCreateNewData(EventObject e) {
        String execPlanJson = getView().getFormShowParameter().getCustomParam(EXEC_PLAN_JSON);
        if (StringUtils.isNotEmpty(execPlanJson)) {
            schDcSerializer.deserializeFromString(execPlanJson, getModel().getDataEntity());
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        IFormView parentView = getView().getParentView();
        if (parentView != null) {
            parentView.getPageCache().put("pagechange", "true");
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        IFormView parentView = getView().getParentView();
        if ("donothing_cachemodel".equals(e.getOperateKey()) && parentView != null) {
            parentView.getPageCache().put("taskruleschplanjson",
                schDcSerializer.serializeToString(getModel().getDataEntity(), null));
        }
    }
}
