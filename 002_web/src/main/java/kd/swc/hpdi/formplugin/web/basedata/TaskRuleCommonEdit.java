/*
 * Drives an edit form for task-rule records: a header with a subscribed business event and an
 * "immediately" switch, and an entry grid ("entryentity") whose rows each pick a business type and
 * a collaboration rule. Binding and property-change events keep row sequence numbers, cell
 * enablement and the read-only columns (payroll accounting names, business app, HR org) in step
 * with rule data queried through TaskRuleHelper. When the switch is off, a schedule-plan child
 * form is embedded in a container and its page id is kept in the page cache. On save or submit,
 * that child page is asked to cache its data as JSON, which is then copied into execplanjson.
 * Enable, disable, audit, subscriber changes and switching the flag on go through confirm dialogs
 * whose callback ids route back into confirmCallBack, which re-invokes the operation with an
 * option variable so the check is skipped on the second pass.
 */
package kd.swc.hpdi.formplugin.web.basedata;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.swc.hpdi.business.basedata.TaskRuleHelper;
import kd.swc.hsbp.business.historynew.BaseDataHisHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;

/**
 * Registers itself as the F7 listener, so beforeF7Select filters both the collarule and
 * msgsubscriber lookups.
 */
public class TaskRuleCommonEdit extends AbstractBasePlugIn implements BeforeF7SelectListener {

    protected static Log LOGGER = LogFactory.getLog(TaskRuleCommonEdit.class);

    protected static final String SWC_HPDI_FORMPLUGIN = "swc-hpdi-formplugin";

    protected static final String BAR_TOOL = "advcontoolbarap";

    protected static final String BAR_ADD_PAYROLLACTG = "bar_addpayrollactg";

    protected static final String BAR_ADD_ADDENTRY = "bar_addentry";

    protected static final String BAR_ADD_DELETEENTRY = "bar_deleteentry";

    /**
     * Used both as a confirm callback id and as an option variable name, so confirmCallBack can
     * re-run disable with it set and disableConfirm then skips the prompt.
     */
    protected static final String DISABLE_PARAM_CONFIRM = "disable_afterconfirm";

    /**
     * Same double role as DISABLE_PARAM_CONFIRM, but for the enable operation and enableConfirm.
     */
    protected static final String ENABLE_CONFIRM = "enable_afterconfirm";

    /**
     * Appended to the audit operation key to form a callback id, e.g. "audit" + "afterconfirm" =
     * "auditafterconfirm", and stripped again in confirmCallBack to recover the key; also used as
     * the option variable that makes preAuditValid return early.
     */
    protected static final String AFTER_CONFIRM = "afterconfirm";

    /**
     * Stores the persisted subscriber id as a string; written in beforeBindData and again after
     * save or submit.
     */
    protected static final String MSGSUBSCRIBERID_CACHE_KEY = "msgsubscriberid";

    protected static final String MSG_SUBSCRIBER = "msgsubscriber";

    protected static final String MSG_SUBSCRIBER_CONFIRM = "msgsubscriber_afterconfirm";

    protected static final String COLLA_RULE = "collarule";

    protected static final String IS_MANUAL_VERIFY = "ismanualverify";

    protected static final String HR_ORG = "hrorgname";

    /**
     * Stores the subscriber id that was in place before the latest change, so it can be restored
     * when the user cancels the confirm.
     */
    protected static final String MSGSUBSCRIBERID_CHANGED_CACHE_KEY = "msgsubscriberid_change";

    /**
     * Set while a subscriber change is being rolled back, so the propertyChanged fired by the
     * restore does not prompt a second time.
     */
    protected static final String IS_CANCEL = "isCancel";

    /**
     * Page id of the embedded schedule-plan child form; childPageSave, confirmCloseChildPage and
     * setChildPageStatus use it to find the child view.
     */
    protected static final String CACHE_TASH_RULE_SCH_PLAN_PAGE_ID = "taskruleschplanpageId";

    protected static final String IMMEDIATELY = "immediately";

    protected static final String FORM_HPDI_TASK_RULE_SCH_PLAN = "hpdi_taskruleschplan";

    protected static final String EXEC_PLAN_JSON = "execplanjson";

    protected static final String STOP_EXEC_AFTER_FAIL = "stopexecafterfail";

    /**
     * Holds "true" when the switch is off and the schedule plan is in use, and "false" otherwise;
     * setExecPlanJson only does its work when the value is exactly "true".
     */
    protected static final String CACHE_IS_CREATE_PLAN_JOB = "istaskruleschplanvisable";

    /**
     * JSON that the child page is expected to leave in this page's cache after the
     * DONOTHING_CACHE_MODEL operation; read by setExecPlanJson and by embedTaskRuleSchPlan(true).
     */
    protected static final String CACHE_CHILD_DATA_JSON = "taskruleschplanjson";

    /**
     * Operation key invoked on the child view so that it caches its model; its result decides
     * whether the save can continue.
     */
    protected static final String DONOTHING_CACHE_MODEL = "donothing_cachemodel";

    /**
     * 已订阅事件
     */
    protected static final String MSG_SUBSCRIBER_ID = "msgsubscriber.id";

    /**
     * 业务类型
     */
    protected static final String BIZ_TYPE = "biztype";

    /**
     * 协作规则类型
     */
    protected static final String COLLA_RULE_TYPE = "collaruletype";

    /**
     * 工资薪金管理业务
     */
    protected static final Long PAYROLL_MANAGE_BIZ_TYPE = 107010L;

    /**
     * 工资薪金基础数据 - 算薪协作规则
     */
    protected static final String PAYROLL_BASEDATA_TYPE = "hpdi_collarulesal";

    /**
     * 薪酬福利数据管理业务
     */
    protected static final Long SALARY_MANAGE_BIZ_TYPE = 107020L;

    /**
     * 薪酬福利基础数据 - 数据协作规则
     */
    protected static final String SALARY_BASEDATA_TYPE = "hpdi_collarulecdm";

    /**
     * 税款计算与申报业务
     */
    protected static final Long TAX_MANAGE_BIZ_TYPE = 107030L;

    /**
     * 个税基础数据 - 申报协作规则
     */
    protected static final String TAX_BASEDATA_TYPE = "hpdi_collaruletax";

    /**
     * 社保福利数据管理业务
     */
    protected static final Long SOCIAL_MANAGE_BIZ_TYPE = 107050L;

    /**
     * 薪酬福利基础数据 - 数据协作规则
     */
    protected static final String SOCIAL_BASEDATA_TYPE = "hpdi_collarulecsi";

    @Override
    public void beforeBindData(EventObject evt) {
        super.beforeBindData(evt);
        // The toolbar is enabled first and then turned off only when the form was opened with a
        // tool_enable custom parameter and the grid already has rows.
        setBarToolEnable(Boolean.TRUE);
        DynamicObjectCollection entryentity = getModel().getEntryEntity("entryentity");
        if (!CollectionUtils.isEmpty(entryentity)) {
            // Renumbers executeseq as 1..n in row order, writing to the entities directly; three
            // rows get 1, 2 and 3 whatever values were stored.
            for (int i = 0; i < entryentity.size(); i++) {
                DynamicObject dynamicObject = entryentity.get(i);
                dynamicObject.set("executeseq", i + 1);
            }
        }
        Object customParam = this.getView().getFormShowParameter().getCustomParam("tool_enable");
        if (null != customParam && !CollectionUtils.isEmpty(entryentity)) {
            setBarToolEnable(Boolean.FALSE);
        }

        // 将已订阅业务事件缓存一份
        if (getModel().getValue(MSG_SUBSCRIBER) != null) {
            // Takes a snapshot of the persisted subscriber id, but only when a subscriber is set.
            getPageCache().put(MSGSUBSCRIBERID_CACHE_KEY,
                getModel().getDataEntity().getString(MSG_SUBSCRIBER_ID));
        }

        // 设置任务执行调度的可见性
        setTaskDispatchvisable(getModel().getDataEntity().getBoolean(IMMEDIATELY));
        // Applies each row's enablement from its business type, passing false so no row's
        // collarule is cleared during binding.
        setAllPayrollActEnable();
    }

    @Override
    public void afterBindData(EventObject evt) {
        // On history pages the subscriber field is locked.
        if (BaseDataHisHelper.isHisPage(getView())) {
            getView().setEnable(Boolean.FALSE, MSG_SUBSCRIBER);
        }
        // Runs after binding so the display columns reflect the current rule data rather than what
        // was stored on the rows.
        refreshInfo();
    }

    /**
     * 根据订阅事件刷新子表信息
     */
    protected void refreshInfo() {
        // An empty grid returns early, so nothing is queried.
        DynamicObjectCollection entryEntity = getModel().getEntryEntity("entryentity");
        if (CollectionUtils.isEmpty(entryEntity)) {
            return;
        }

        // 将协作规则按类型分组查询
        String props = "id,name,number,entryentity,entryentity.payrollact,"
            + "entryentity.payrollact.name,payrollactgtpl.bizapp.name,createorg.name";
        // The result is keyed first by collaboration rule type and then by rule id; a row whose
        // type has no map, or whose id is missing from it, ends up with blank display columns.
        Map<String, Map<Long, DynamicObject>> collaRuleDyMap = TaskRuleHelper.queryCollaRuleInfo(entryEntity, props);
        for (int i = 0; i < entryEntity.size(); i++) {
            DynamicObject dynamicObject = entryEntity.get(i);
            // 设置确认台账是否可以修改状态
            getView().setEnable(Boolean.valueOf(dynamicObject.getBoolean(IS_MANUAL_VERIFY)), i, "verrangestr");
            // 协作规则是引用的其他实体的值，这里用查询到的数据重新赋值
            long collaRuleId = dynamicObject.getLong("collarule.id");
            String type = dynamicObject.getString(COLLA_RULE_TYPE);
            Map<Long, DynamicObject> collaRuleMap = collaRuleDyMap.get(type);
            String bizAppName = "";
            String payrollActName = "";
            String hrOrgName = "";
            if (collaRuleMap != null) {
                DynamicObject collaRuleDyDb = collaRuleMap.get(collaRuleId);
                // Replaces the row's collarule with the freshly queried object; this value is null
                // when the id was not found, which clears the reference.
                getModel().setValue("collarule", collaRuleDyDb, i);
                if (collaRuleDyDb != null) {
                    // 设置该调度规则所使用的生成规则的业务应用
                    bizAppName = collaRuleDyDb.getString("payrollactgtpl.bizapp.name");
                    hrOrgName = collaRuleDyDb.getString("createorg.name");
                    // 设置该调度规则下选择的生成规则所归集的薪资核算方案
                    DynamicObjectCollection actgEntities = collaRuleDyDb.getDynamicObjectCollection("entryentity");
                    if (!actgEntities.isEmpty()) {
                        // Joins the rule's payroll accounting names with "; ", so entries named A
                        // and B give "A; B".
                        StringBuilder sb = new StringBuilder();
                        for (int j = 0; j < actgEntities.size(); j++) {
                            if (j != 0) {
                                sb.append("; ");
                            }
                            sb.append(actgEntities.get(j).getString("payrollact.name"));
                        }
                        payrollActName = sb.toString();
                        getModel().setValue("payrollact", payrollActName, i);
                    }
                }
            }
            // Blanks are written when nothing was found, so text from a previously chosen rule
            // does not remain on the row.
            getView().getModel().setValue("payrollact", payrollActName, i);
            getModel().setValue("bizappname", bizAppName, i);
            getModel().setValue(HR_ORG, hrOrgName, i);
        }
        // These writes only fill display columns, so the data-changed flag is reset and the form
        // does not look modified after binding.
        getModel().setDataChanged(false);
    }

    /**
     * 嵌入任务执行调度计划子页面
     */
    protected void embedTaskRuleSchPlan(boolean isUseCache) {
        // The child form opens inside the container advconchildpanelap1 rather than as a separate
        // window.
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.getOpenStyle().setShowType(ShowType.InContainer);
        showParameter.getOpenStyle().setTargetKey("advconchildpanelap1");
        showParameter.setFormId(FORM_HPDI_TASK_RULE_SCH_PLAN);
        OperationStatus status = OperationStatus.VIEW;
        // A record whose status is "A" opens the child in ADDNEW so it can be edited; any other
        // status opens it in VIEW.
        boolean isAddNew = "A".equals(getModel().getDataEntity().getString("status"));
        if (isAddNew) {
            status = OperationStatus.ADDNEW;
        }
        showParameter.setStatus(status);
        String execPlanJson = getModel().getDataEntity().getString(EXEC_PLAN_JSON);
        // When the cache is used, the cached JSON replaces the stored value and is removed, so it
        // is consumed only once.
        if (isUseCache) {
            execPlanJson = getView().getPageCache().get(CACHE_CHILD_DATA_JSON);
            getView().getPageCache().remove(CACHE_CHILD_DATA_JSON);
        }
        showParameter.setCustomParam(EXEC_PLAN_JSON, execPlanJson);
        // The page id is cached before the form is shown so later calls can locate the child view.
        getView().getPageCache().put(CACHE_TASH_RULE_SCH_PLAN_PAGE_ID, showParameter.getPageId());
        getView().showForm(showParameter);
    }

    @Override
    public void registerListener(EventObject evt) {
        super.registerListener(evt);
        // Registers toolbar item clicks and attaches this plugin to both F7 fields that
        // beforeF7Select handles.
        addItemClickListeners(BAR_TOOL, BAR_ADD_PAYROLLACTG);
        BasedataEdit control = (BasedataEdit)this.getControl(COLLA_RULE);
        control.addBeforeF7SelectListener(this);
        BasedataEdit msgSub = (BasedataEdit)this.getControl(MSG_SUBSCRIBER);
        msgSub.addBeforeF7SelectListener(this);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);

    }

    @Override
    public void beforePropertyChanged(PropertyChangedArgs evt) {
        // Only the immediately switch is handled here, before the new value is committed.
        String changedItem = evt.getProperty().getName();
        switch (changedItem) {
            case IMMEDIATELY:
                confirmCloseChildPage(evt);
                break;
            default:
                break;
        }
    }

    @Override
    public void afterAddRow(AfterAddRowEventArgs evt) {
        super.afterAddRow(evt);
        // Only rows added to the main grid are handled.
        if ("entryentity".equals(evt.getEntryProp().getName())) {
            refreshStopExecafterFail(evt);
        }
    }

    /**
     * New rows copy stopexecafterfail from the first row; with fewer than two rows there is no
     * earlier row to copy from. For example, if the first row is true, a newly added third row is
     * set to true.
     */
    protected void refreshStopExecafterFail(AfterAddRowEventArgs evt) {
        DynamicObjectCollection entryEntity = getModel().getEntryEntity("entryentity");
        if (entryEntity == null || entryEntity.size() < 2) {
            return;
        }
        DynamicObject firstData = entryEntity.get(0);
        RowDataEntity[] rowDataEntities = evt.getRowDataEntities();
        boolean stopExeValue = firstData.getBoolean(STOP_EXEC_AFTER_FAIL);
        for (RowDataEntity rowDataEntity : rowDataEntities) {
            getModel().setValue(STOP_EXEC_AFTER_FAIL, stopExeValue, rowDataEntity.getRowIndex());
        }
    }

    protected void confirmCloseChildPage(PropertyChangedArgs evt) {
        // 开关切换到立即执行的场景要进行确认，不然容易误操作
        if (!(Boolean)evt.getChangeSet()[0].getNewValue()) {
            return;
        }

        String childPageChange = getView().getPageCache().get("pagechange");
        if (null == childPageChange) {
            return;
        }
        // The child is told to cache its data before the prompt, so that if the user cancels,
        // handleImmediatelyConfirm can re-embed the plan from the cached JSON.
        getView().getView(getPageCache().get(CACHE_TASH_RULE_SCH_PLAN_PAGE_ID))
            .invokeOperation(DONOTHING_CACHE_MODEL);
        // 手动把子页面数据缓存一下
        getView().showConfirm(
            ResManager.loadKDString("已设置任务执行调度计划，关闭开关，会清空调度计划，是否确定继续？",
                "TaskRuleEdit_0", SWC_HPDI_FORMPLUGIN),
            MessageBoxOptions.OKCancel, new ConfirmCallBackListener(IMMEDIATELY));

    }

    @Override
    public void propertyChanged(PropertyChangedArgs evt) {
        String changedItem = evt.getProperty().getName();
        switch (changedItem) {
            case MSG_SUBSCRIBER:
                handleMsgSubscriberChanged(evt);
                break;
            case IMMEDIATELY:
                // Shows or hides the schedule tab after the change, matching the new switch value.
                setTaskDispatchvisable((Boolean)evt.getChangeSet()[0].getNewValue());
                break;
            case COLLA_RULE:
                // refreshInfo resets the data-changed flag, so it is set back to true afterwards;
                // a new rule choice is a real edit.
                refreshInfo();
                getModel().setDataChanged(true);
                break;
            case BIZ_TYPE:
                // Acts on the current row and passes true so the row's existing collarule is
                // cleared.
                setPayrollActEnable(getModel().getEntryCurrentRowIndex("entryentity"), true);
                break;
            default:
                break;
        }
    }

    /**
     * 设置业务类型是否可参考信息
     */
    protected void setPayrollActEnable(int entryCurrentRowIndex, boolean isPropChange) {
        // With no business type, the collarule, ismanualverify and verrangestr cells are disabled;
        // otherwise they are enabled and collaruletype is derived from the type id.
        Object bizType = getModel().getValue(BIZ_TYPE, entryCurrentRowIndex);
        // 设置协作规则是否可参考
        if (bizType == null) {
            getView().setEnable(Boolean.FALSE, entryCurrentRowIndex, COLLA_RULE);
            getView().setEnable(Boolean.FALSE, entryCurrentRowIndex, IS_MANUAL_VERIFY);
            getView().setEnable(Boolean.FALSE, entryCurrentRowIndex, "verrangestr");
        } else {
            getView().setEnable(Boolean.TRUE, entryCurrentRowIndex, COLLA_RULE);
            getView().setEnable(Boolean.TRUE, entryCurrentRowIndex, IS_MANUAL_VERIFY);
            getView().setEnable(Boolean.TRUE, entryCurrentRowIndex, "verrangestr");

            if (bizType instanceof DynamicObject) {
                DynamicObject bizTypeDy = (DynamicObject)bizType;
                long bizTypeId = bizTypeDy.getLong("id");
                // 协作规则类型
                String collaRuleType = TaskRuleHelper.getCollaRuleType(bizTypeId);
                // For an unsupported type, a tip is shown and the method returns early, so
                // collarule is not cleared even when this was triggered by a property change.
                if (StringUtils.isEmpty(collaRuleType)) {
                    getView().showTipNotification(ResManager.loadKDString("暂不支持该业务类型，请重新选择。",
                        "TaskRuleEdit_8", SWC_HPDI_FORMPLUGIN));
                    return;
                }
                // collaruletype is written only when it differs from the row's current value.
                if (!collaRuleType.equals(getModel().getValue(COLLA_RULE_TYPE, entryCurrentRowIndex))) {
                    getModel().setValue(COLLA_RULE_TYPE, collaRuleType, entryCurrentRowIndex);
                }
            }
        }
        // 清空原有数据
        if (isPropChange) {
            // On a user change, the chosen rule is cleared because it was picked under the old
            // business type.
            getModel().setValue("collarule", null, entryCurrentRowIndex);
        }
    }

    /**
     * 根据开关的值来设置是否显示页签
     */
    protected void setTaskDispatchvisable(boolean executeAfterCreateRule) {
        // The tab is hidden when the switch is on, and the cached flag stores the inverse as a
        // string: a true switch is stored as "false".
        getView().setVisible(!executeAfterCreateRule, "advconap1");
        getView().getPageCache().put(CACHE_IS_CREATE_PLAN_JOB, String.valueOf(!executeAfterCreateRule));
        if (executeAfterCreateRule) {
            return;
        }
        // 任务编排页面不显示嵌入页面
        String formId = getFormId();
        // The hpdi_taskarrange form skips embedding, even though the cached flag has already been
        // set to "true".
        if (!"hpdi_taskarrange".equals(formId)) {
            embedTaskRuleSchPlan(false);
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String control = beforeF7SelectEvent.getProperty().getName();
        switch (control) {
            case COLLA_RULE:
                // A collaboration rule lookup is checked and filtered by showF7TargetObjectList,
                // which may cancel it.
                showF7TargetObjectList(beforeF7SelectEvent);
                break;
            case MSG_SUBSCRIBER:
                // The subscriber lookup is limited to entries whose subscribebd.id equals
                // PAYROLL_MANAGE_BIZ_TYPE.
                beforeF7SelectEvent.addCustomQFilter(
                    new QFilter("subscribebd.id", "=", PAYROLL_MANAGE_BIZ_TYPE));
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        FormOperate formOperate = (FormOperate)args.getSource();
        String opKey = formOperate.getOperateKey();
        switch (opKey) {
            case "save":
            case "submit":
                // Rows without a collaboration rule are deleted before the plan JSON is copied and
                // the record is saved.
                clearNullEnt();
                setExecPlanJson(args);
                break;
            case "audit":
                preAuditValid(args, formOperate, opKey);
                break;
            case "enable":
                // 启用后 如果已经有可用的了 则需要将其禁用
                enableConfirm(args, formOperate);
                break;
            case "disable":
                // 禁用时，若不存在其他可用的已审核数据，需要确认
                formOperate.setConfirmMessage("1");
                // Called after the confirm message is set on the operation; it may cancel the
                // disable and show its own prompt.
                disableConfirm(args, formOperate);
                break;
            case "changesave":
                setExecPlanJson(args);
                break;
            case "auditconfirmchange":
                preAuditValid(args, formOperate, opKey);
                // auditconfirmchange runs both the duplicate check and the plan JSON copy; if the
                // check cancels, the copy still runs on these same args.
                setExecPlanJson(args);
                break;
            case "newentry":
                // New rows can only be added once a subscriber is chosen.
                checkSubscriber(args);
                break;
            default:
                break;
        }
    }

    /**
     * 检查是否选择了订阅业务事件
     */
    protected void checkSubscriber(BeforeDoOperationEventArgs args) {
        IFormView view = getView();
        if (view.getModel().getValue(MSG_SUBSCRIBER) == null) {
            String msg = ResManager.loadKDString("请先选择“已订阅业务事件”。", "TaskRuleEdit_1", SWC_HPDI_FORMPLUGIN);
            view.showTipNotification(msg);
            // Cancelling the operation stops the row from being added.
            args.setCancel(true);
        }
    }

    protected void clearNullEnt() {
        DynamicObjectCollection entryEntity = getModel().getEntryEntity("entryentity");
        List<Integer> list = new ArrayList<>();
        // Indexes are collected first and removed in one call, so the positions stay valid; for
        // example, rows 0 and 2 without a rule give [0, 2].
        for (int i = 0; i < entryEntity.size(); i++) {
            if (null == entryEntity.get(i).get(COLLA_RULE)) {
                list.add(i);
            }
        }
        int[] indexArray = new int[list.size()];
        for (int i = 0; i < list.size(); i++) {
            indexArray[i] = list.get(i);
        }
        // When every row has a rule, an empty index array is passed.
        getModel().deleteEntryRows("entryentity", indexArray);
    }

    protected void setExecPlanJson(BeforeDoOperationEventArgs args) {
        // Does nothing unless the schedule plan is active, that is, the cached flag is "true".
        if (!"true".equals(getView().getPageCache().get(CACHE_IS_CREATE_PLAN_JOB))) {
            return;
        }
        if (!childPageSave()) {
            // A child page that fails to cache its data cancels the parent's save or submit.
            args.setCancel(true);
            return;
        }
        // Copies the JSON that the child page just cached into the header field that gets
        // persisted.
        getModel().setValue(EXEC_PLAN_JSON, getView().getPageCache().get(CACHE_CHILD_DATA_JSON));
    }

    protected boolean childPageSave() {
        // The child view is found by its cached page id and asked to cache its model.
        OperationResult result = getView().getView(getPageCache().get(CACHE_TASH_RULE_SCH_PLAN_PAGE_ID))
            .invokeOperation(DONOTHING_CACHE_MODEL);
        if (!result.isSuccess()) {
            // Each error or validation message from the child is shown as a separate tip, and
            // false is returned.
            List<IOperateInfo> infoList = result.getAllErrorOrValidateInfo();
            for (IOperateInfo info : infoList) {
                getView().showTipNotification(info.getMessage());
            }
            return false;
        }
        return true;
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        FormOperate formOperate = (FormOperate)args.getSource();
        String opKey = formOperate.getOperateKey();
        switch (opKey) {
            case "save":
            case "submit":
                // 保存后缓存已订阅业务事件，并设置子页面状态
                getPageCache().put(MSGSUBSCRIBERID_CACHE_KEY,
                    getModel().getDataEntity().getString(MSG_SUBSCRIBER_ID));
                // After save, submit or audit the child plan becomes read-only; unsubmit makes it
                // editable again.
                setChildPageStatus(OperationStatus.VIEW);
                break;
            case "newentry":
                // The new row's cells are enabled or disabled from its business type, then every
                // sequence number is renumbered.
                setAllPayrollActEnable();
                // 增行则重新排序号
                reSortSeq();
                break;
            case "deleteentry":
            case "moveentryup":
            case "moveentrydown":
                // 几个分录操作影响序号，重新排列序号
                reSortSeq();
                break;
            case "audit":
                setChildPageStatus(OperationStatus.VIEW);
                break;
            case "unsubmit":
                setChildPageStatus(OperationStatus.ADDNEW);
                break;
            default:
                break;
        }
    }

    protected void setAllPayrollActEnable() {
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        for (int index = 0; index < entryEntity.size(); index++) {
            setPayrollActEnable(index, false);
        }
    }

    /**
     * 设置子页面状态
     */
    protected void setChildPageStatus(OperationStatus status) {
        // Without a cached child page id, for example when the switch is on and no child was
        // embedded, nothing is changed.
        String childPageId = getPageCache().get(CACHE_TASH_RULE_SCH_PLAN_PAGE_ID);
        if (StringUtils.isEmpty(childPageId)) {
            return;
        }
        IFormView view = getView().getView(childPageId);
        if (view != null) {
            view.setStatus(status);
        }
        // updateView pushes the child's status change to the client.
        getView().updateView();
    }

    protected void reSortSeq() {
        DynamicObjectCollection entObjs = getModel().getEntryEntity("entryentity");
        for (int i = 0; i < entObjs.size(); i++) {
            // Goes through the model's setValue, unlike beforeBindData, so the renumbering counts
            // as a change.
            getModel().setValue("executeseq", i + 1, i);
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        OperateOption op = OperateOption.create();
        // The dialog result is compared as a string, e.g. "Yes".
        String result = evt.getResult().toString();
        String callBackId = evt.getCallBackId();
        switch (callBackId) {
            case "auditafterconfirm":
            case "auditconfirmchangeafterconfirm":
                if (result.equals("Yes")) {
                    op.setVariableValue(AFTER_CONFIRM, "true");
                    // Strips the suffix to recover the operation key, e.g.
                    // "auditconfirmchangeafterconfirm" becomes "auditconfirmchange"; the option
                    // variable makes preAuditValid return early on the re-run.
                    getView().invokeOperation(callBackId.replace(AFTER_CONFIRM, ""), op);
                }
                break;
            case ENABLE_CONFIRM:
                if (result.equals("Yes")) {
                    op.setVariableValue(ENABLE_CONFIRM, "true");
                    // Re-runs enable with the variable set, so enableConfirm takes its second
                    // branch.
                    getView().invokeOperation("enable", op);
                }
                break;
            case DISABLE_PARAM_CONFIRM:
                if (result.equals("Yes")) {
                    op.setVariableValue(DISABLE_PARAM_CONFIRM, "true");
                    // Re-runs disable with the variable set, so disableConfirm skips its prompt.
                    getView().invokeOperation("disable", op);
                }
                break;
            case MSG_SUBSCRIBER_CONFIRM:
                handleMsgSubscriberConfirm(evt);
                break;
            case IMMEDIATELY:
                handleImmediatelyConfirm(result);
                break;
            default:
                break;
        }
    }

    protected void handleImmediatelyConfirm(String result) {
        // On Yes, the cached plan JSON and the pagechange marker are cleared.
        if ("Yes".equals(result)) {
            // 确认后清除子页面缓存的数据
            getView().getPageCache().remove(CACHE_CHILD_DATA_JSON);
            getView().getPageCache().remove("pagechange");
        } else {
            // 还原回去，还原子页面样式
            getModel().beginInit();
            getModel().setValue(IMMEDIATELY, false);
            getModel().endInit();
            getView().updateView(IMMEDIATELY);
            // Restores the cached flag and re-embeds the child from the JSON cached before the
            // prompt.
            getView().getPageCache().put(CACHE_IS_CREATE_PLAN_JOB, String.valueOf(true));
            embedTaskRuleSchPlan(true);
            getView().setVisible(Boolean.TRUE, "advconap1");
        }
    }

    protected void showF7TargetObjectList(BeforeF7SelectEvent beforeF7SelectEvent) {
        IFormView view = getView();
        // Requires a subscriber on the header and a business type on the current row before the
        // lookup opens.
        if (view.getModel().getValue(MSG_SUBSCRIBER) == null) {
            String msg = ResManager.loadKDString("请先选择“已订阅业务事件”。", "TaskRuleEdit_1", SWC_HPDI_FORMPLUGIN);
            view.showTipNotification(msg);
            beforeF7SelectEvent.setCancel(true);
            return;
        }

        // 业务类型未选择
        int entryCurrentRowIndex = getModel().getEntryCurrentRowIndex("entryentity");
        Object bizType = getModel().getValue(BIZ_TYPE, entryCurrentRowIndex);
        if (!(bizType instanceof DynamicObject)) {
            String msg = ResManager.loadKDString("请先选择“业务类型”。", "TaskRuleEdit_7", SWC_HPDI_FORMPLUGIN);
            view.showTipNotification(msg);
            beforeF7SelectEvent.setCancel(true);
            return;
        }

        // The lookup's show parameter is cast to a list parameter so its list filters can be
        // replaced.
        ListShowParameter showParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();

        setListShowParameter(beforeF7SelectEvent, showParameter, (DynamicObject)bizType);
    }

    protected void setListShowParameter(BeforeF7SelectEvent beforeF7SelectEvent, ListShowParameter showParameter,
        DynamicObject bizType) {
        // The list is limited to rules with status C, enable "1" and the same subscriber as this
        // record, combined with an organisation permission filter.
        QFilter filter1 = new QFilter("status", "=", "C");
        QFilter filter2 = new QFilter("enable", "=", "1");
        long msgSubsriberId = getModel().getDataEntity().getLong(MSG_SUBSCRIBER_ID);
        QFilter filter3 = new QFilter(MSG_SUBSCRIBER_ID, "=", msgSubsriberId);
        long bizTypeId = bizType.getLong("id");
        // 协作规则类型
        String collaRuleType = TaskRuleHelper.getCollaRuleType(bizTypeId);
        if (StringUtils.isEmpty(collaRuleType)) {
            getView().showTipNotification(ResManager.loadKDString("暂不支持该业务类型，请重新选择。",
                "TaskRuleEdit_8", SWC_HPDI_FORMPLUGIN));
            beforeF7SelectEvent.setCancel(true);
            return;
        }
        // The permission filter is built for the entity named by collaRuleType and this record's
        // createorg.
        QFilter createOrgFilter = SWCPermissionServiceHelper.getBaseDataFilter(collaRuleType,
            getModel().getDataEntity().getLong("createorg.id"));
        // setQFilters replaces the list's filters with these four.
        showParameter.getListFilterParameter().setQFilters(Arrays.asList(filter1, filter2, filter3, createOrgFilter));

    }

    /**
     * msgSubscriber字段修改的时候，清空已参照数据的逻辑
     */
    protected void handleMsgSubscriberChanged(PropertyChangedArgs evt) {
        // 已经存在数据，才会存在变更一说
        DynamicObjectCollection entryEntity = getModel().getEntryEntity("entryentity");
        // Runs only when rows already exist, since only then can referenced data be lost.
        if (CollectionUtils.isEmpty(entryEntity)) {
            return;
        }
        // 做了取消的操作后，这里面应该也是空
        if (StringUtils.isNotEmpty(getPageCache().get(IS_CANCEL))) {
            getPageCache().remove(IS_CANCEL);
            return;
        }
        DynamicObject newObj = (DynamicObject)evt.getChangeSet()[0].getNewValue();
        DynamicObject oldObj = (DynamicObject)evt.getChangeSet()[0].getOldValue();
        if (oldObj != null) {
            // The old id is stored so that handleMsgSubscriberConfirm can restore it.
            getPageCache().put(MSGSUBSCRIBERID_CHANGED_CACHE_KEY, String.valueOf(oldObj.getLong("id")));
        }
        // When both values are present, the prompt appears only if the ids differ; when either
        // side is null, for example the field was set from or to empty, it always appears.
        if (newObj != null && oldObj != null) {
            long newObjectId = newObj.getLong("id");
            long oldObjectId = oldObj.getLong("id");
            if (newObjectId != oldObjectId) {
                getView().showConfirm(
                    ResManager.loadKDString("更改已订阅业务事件，会清空协作规则设置，是否继续？",
                        "TaskRuleEdit_2", SWC_HPDI_FORMPLUGIN),
                    MessageBoxOptions.OKCancel, new ConfirmCallBackListener(MSG_SUBSCRIBER_CONFIRM, this));
            }
        } else {
            getView().showConfirm(
                ResManager.loadKDString("更改已订阅业务事件，会清空协作规则设置，是否继续？",
                    "TaskRuleEdit_2", SWC_HPDI_FORMPLUGIN),
                MessageBoxOptions.OKCancel, new ConfirmCallBackListener(MSG_SUBSCRIBER_CONFIRM, this));
        }
    }

    protected void handleMsgSubscriberConfirm(MessageBoxClosedEvent evt) {
        // On Yes, all grid rows are deleted.
        if (MessageBoxResult.Yes.equals(evt.getResult())) {
            // 删除所有子表明细
            getModel().deleteEntryData("entryentity");
        } else {
            // 点取消后不应再执行fireChange
            getPageCache().put(IS_CANCEL, "true");
            // 获取缓存里原来的订阅事件
            String msgSubscriberId = getPageCache().get(MSGSUBSCRIBERID_CHANGED_CACHE_KEY);
            getModel().setValue(MSG_SUBSCRIBER, Long.valueOf(msgSubscriberId));
        }
    }

    /**
     * 启用确认
     */
    protected void enableConfirm(BeforeDoOperationEventArgs args, FormOperate formOperate) {
        // Loads this record by its id and asks TaskRuleHelper.getAnotherData, passing "1", for
        // another record.
        String formId = getFormId();
        DynamicObject selectObject = TaskRuleHelper.getTaskRuleById(getModel().getValue("id"), formId);
        SWCDataServiceHelper anotherHelper = new SWCDataServiceHelper(formId);
        DynamicObject anotherObject = TaskRuleHelper.getAnotherData(anotherHelper, selectObject, "1");
        // On the first pass, when another record is found and this one has status C, the user is
        // asked whether to replace it and the operation is cancelled.
        if (!formOperate.getOption().tryGetVariableValue(ENABLE_CONFIRM, new RefObject<>())) {
            String status = getModel().getDataEntity().getString("status");
            if (anotherObject != null && "C".equals(status)) {
                String name = selectObject.getString("createorg.name");
                String msgsubscriberName = selectObject.getString(MSG_SUBSCRIBER + ".name");
                String msg = ResManager.loadKDString("{0}下存在“{1}”的已审核且可用协作任务编排数据，是否替换？",
                    "TaskRuleEdit_5", SWC_HPDI_FORMPLUGIN, new Object[] {name, msgsubscriberName});
                String submsg = ResManager.loadKDString("被替换数据的使用状态将更新为禁用，且不会再被使用。",
                    "TaskRuleEdit_6", SWC_HPDI_FORMPLUGIN);
                getView().showConfirm(msg, submsg, MessageBoxOptions.OKCancel, ConfirmTypes.Default,
                    new ConfirmCallBackListener(ENABLE_CONFIRM));
                args.setCancel(true);
            }
        }else {
            // On the re-run after Yes, the other record's enable is set to "0" and saved through
            // updateOne before the enable proceeds.
            anotherObject.set("enable", "0");
            anotherHelper.updateOne(anotherObject);
        }
    }

    /**
     * 禁用确认
     */
    protected void disableConfirm(BeforeDoOperationEventArgs args, FormOperate formOperate) {
        String formId = getFormId();
        DynamicObject selectObject = TaskRuleHelper.getTaskRuleById(getModel().getValue("id"), formId);
        // A record that cannot be loaded, for example one that is not yet saved, is not prompted.
        if (selectObject == null) {
            return;
        }
        // 数据库中为未审核或禁用的，不进行弹框
        if (selectObject.getString("status").equals("A") || selectObject.getString("enable").equals("0")) {
            return;
        }
        // First pass only: the prompt appears when getAnotherData finds no other record and the
        // current status is C; the operation is then cancelled until the user confirms.
        if (!formOperate.getOption().tryGetVariableValue(DISABLE_PARAM_CONFIRM, new RefObject<String>())) {
            SWCDataServiceHelper anotherHelper = new SWCDataServiceHelper(formId);
            DynamicObject anotherObject = TaskRuleHelper.getAnotherData(anotherHelper, selectObject, "1");
            String status = getModel().getDataEntity().getString("status");
            if (anotherObject == null && "C".equals(status)) {
                String msg = ResManager.loadKDString("禁用该协作任务编排后，对应的订阅消息将没有可用的协作任务编排，确定禁用？",
                    "TaskRuleEdit_4", SWC_HPDI_FORMPLUGIN);
                showConfirm(msg, DISABLE_PARAM_CONFIRM);
                args.setCancel(true);
            }
        }
    }

    private String getFormId() {
        String formId = this.getView().getFormShowParameter().getFormId();
        // Falls back to hpdi_taskrule when the show parameter has no form id.
        if (StringUtils.isEmpty(formId)) {
            return "hpdi_taskrule";
        }
        return formId;
    }

    /**
     * 审核前的校验
     */
    protected void preAuditValid(BeforeDoOperationEventArgs args, FormOperate formOperate, String opKey) {
        // A re-run after confirmation skips the check.
        if (formOperate.getOption().tryGetVariableValue(AFTER_CONFIRM, new RefObject<>())) {
            return;
        }
        DynamicObject dataEntity = getModel().getDataEntity();
        // boid is passed as the record's own id so isRuleExist can check organisation and
        // subscriber together while excluding this record.
        long selfId = dataEntity.getLong("boid");
        // 联合唯一
        long msgsubscriberId = dataEntity.getLong("msgsubscriber.id");
        long orgId = dataEntity.getLong("createorg.id");

        String name = dataEntity.getString("createorg.name");
        String msgsubscriberName = dataEntity.getString("msgsubscriber.name");
        // On a clash, the operation is cancelled and a replace prompt is shown with the callback
        // opKey + "afterconfirm", e.g. "auditafterconfirm".
        if (TaskRuleHelper.isRuleExist(orgId, msgsubscriberId, selfId, getFormId())) {
            args.setCancel(true);
            String msg = ResManager.loadKDString("{0}下存在“{1}”的已审核且可用协作任务编排数据，是否替换？",
                "TaskRuleEdit_5", SWC_HPDI_FORMPLUGIN, new Object[] {name, msgsubscriberName});
            String submsg = ResManager.loadKDString("被替换数据的使用状态将更新为禁用，且不会再被使用。",
                "TaskRuleEdit_6", SWC_HPDI_FORMPLUGIN);
            getView().showConfirm(msg, submsg, MessageBoxOptions.OKCancel, ConfirmTypes.Default,
                new ConfirmCallBackListener(opKey + AFTER_CONFIRM));
        }
    }

    protected void showConfirm(String msg, String confirmListener) {
        // Uses the plain OK/Cancel confirm, with the given id as the callback.
        getView().showConfirm(msg, MessageBoxOptions.OKCancel, new ConfirmCallBackListener(confirmListener));
    }

    protected void setBarToolEnable(Boolean flag) {
        // Enables or disables the toolbar together with its add, add-entry and delete-entry items.
        getView().setEnable(flag, BAR_TOOL, BAR_ADD_PAYROLLACTG, BAR_ADD_ADDENTRY, BAR_ADD_DELETEENTRY);
    }

}
