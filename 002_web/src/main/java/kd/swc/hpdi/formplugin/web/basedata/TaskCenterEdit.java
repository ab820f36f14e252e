/*
 * Runs the task-center edit form, where org, orgmsgrecvcenter and taskrule form a chain: each
 * filled field enables the next one and narrows its lookup with a filter built from the one above.
 * Picking a task rule copies its vid and its entry rows into the form. After data is bound,
 * enabled tasks in status B get their next execute time from JobDispatcherService. Entry rows that
 * are not manually verified or have no verify rule lose the verify action, and that action opens
 * the summary verify bill only if it still exists.
 */
package kd.swc.hpdi.formplugin.web.basedata;

import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.swc.hsbp.business.cloudcolla.verify.VerifyBillDataService;
import kd.swc.hsbp.business.job.JobDispatcherService;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

public class TaskCenterEdit extends AbstractFormPlugin {


    private static final Log log = LogFactory.getLog(TaskCenterEdit.class);

    /**
     * Key of the message receive center field; getBaseDataQFilter also uses it to decide which
     * filter to build.
     */
    private static final String MSG_RECEIVE = "orgmsgrecvcenter";
    /**
     * Key of the task rule field, which is enabled only while a message receive center is set.
     */
    private static final String TASK_RULE = "taskrule";

    public static final String CACHE_REL_VERIFY_BILL_DATA = "CACHE_REL_VERIFY_BILL_DATA";

    /**
     * On load, outside VIEW status, applies the same enable-and-filter chain that
     * orgPropertyChanged and msgReceiveCenterPropertyChanged apply during edits.
     */
    @Override
    public void afterBindData(EventObject event) {
        super.afterBindData(event);
        IFormView view = getView();
        OperationStatus status = view.getFormShowParameter().getStatus();
        // A non-zero compareTo means any status other than VIEW, such as new or edit.
        if (status.compareTo(OperationStatus.VIEW) != 0) {
            IDataModel dataModel = this.getModel();
            // A record whose enable value is "0" hides the execute and disable toolbar buttons.
            if ("0".equals(this.getModel().getValue("enable"))) {
                this.getView().setVisible(Boolean.FALSE, new String[]{"bar_execute", "bar_disable"});
            }

            DynamicObject orgDyobj = (DynamicObject) dataModel.getValue("org");
            if (null != orgDyobj) {
                view.setEnable(Boolean.TRUE, new String[]{MSG_RECEIVE});
                setBasedataFilter(orgDyobj, MSG_RECEIVE);
            } else {
                view.setEnable(Boolean.FALSE, new String[]{MSG_RECEIVE});
            }

            DynamicObject orgMsgReceiveCenterDyobj = (DynamicObject) dataModel.getValue("orgmsgrecvcenter");
            if (null != orgMsgReceiveCenterDyobj) {
                view.setEnable(Boolean.TRUE, new String[]{TASK_RULE});
                setBasedataFilter(orgMsgReceiveCenterDyobj, TASK_RULE);
            } else {
                view.setEnable(Boolean.FALSE, new String[]{TASK_RULE});
            }
        }

        // Called in every status, VIEW included, because setNextExecuteTime does its own status
        // and enable checks.
        this.setNextExecuteTime();

        // 消除数据变化时弹出的提示
        this.getModel().setDataChanged(false);
    }

    /**
     * Prefills a new record from the custom params passed by the opener. Name and orgmsgrecvcenter
     * are set even when the params lack them, which writes null. Org is set only when orgid is a
     * non-empty string.
     */
    @Override
    public void afterCreateNewData(EventObject event) {
        Map<String, Object> params = getView().getFormShowParameter().getCustomParams();
        if (null != params) {
            getModel().setValue("name", params.get("name"));
            getModel().setValue("orgmsgrecvcenter", params.get("orgmsgrecvcenter"));
            String orgObj = (String) params.get("orgid");
            if (!SWCStringUtils.isEmpty(orgObj)) {
                getModel().setValue("org", orgObj);
            }
        }
    }

    /**
     * Fills nextexecutetime only for taskexecutestatus "B" with enable "1". It reads the schedule
     * behind the chosen task rule and asks the job dispatcher for that schedule's time. It returns
     * without change when there is no schedule id or no time.
     */
    private void setNextExecuteTime() {
        if ((!"B".equals(this.getModel().getValue("taskexecutestatus"))) ||
                (!"1".equals(this.getModel().getValue("enable")))) {
            return;
        }

        // The dotted path follows the task rule, then its schedule, then the id, and gives an
        // empty value when either is unset.
        final String scheduleId = this.getModel().getDataEntity().getString("taskrule.schedule.id");
        if (SWCStringUtils.isEmpty(scheduleId)) {
            return;
        }

        String[] idArr = {scheduleId};
        Map<String, ZonedDateTime> executeTimeMap = JobDispatcherService.getInstance().getExecuteTime(idArr);

        // A schedule the dispatcher does not return yields null here, which ends the method.
        ZonedDateTime time = executeTimeMap.getOrDefault(scheduleId, null);
        if (null == time) {
            return;
        }

        // Copies the wall-clock fields of the zoned time into a Calendar in the default zone.
        // ZonedDateTime months are 1-based and Calendar months are 0-based, so March (3) becomes
        // 2.
        Calendar ca = Calendar.getInstance();
        ca.set(time.getYear(), time.getMonthValue() - 1, time.getDayOfMonth(),
                time.getHour(), time.getMinute(), time.getSecond());

        this.getModel().setValue("nextexecutetime"
                , SWCDateTimeUtils.format(ca.getTime()));
    }

    @Override
    public void propertyChanged(PropertyChangedArgs event) {
        // Every case reads only the first entry of the change set.
        switch (event.getProperty().getName()) {
            case "org": // 公司
                this.orgPropertyChanged(event.getChangeSet()[0]);
                break;
            case "orgmsgrecvcenter": // 消息接收中心
                this.msgReceiveCenterPropertyChanged(event.getChangeSet()[0]);
                break;
            case "taskrule": // 任务规则
                // 获取任务规则的vid，并设置字段值
                this.setTaskRuleV(event.getChangeSet()[0]);
                // Runs after setTaskRuleV, so taskrulev already holds the new rule's vid when the
                // entries are copied.
                this.taskRulePropertyChanged(event.getChangeSet()[0]);
                break;
            default:
                break;
        }
    }

    /**
     * Stores the chosen rule's vid in taskrulev. Clearing the rule returns early and leaves the
     * old taskrulev in place.
     */
    private void setTaskRuleV(ChangeData changeData) {
        if (null == changeData.getNewValue()) {
            return;
        }

        DynamicObject taskRuleObj = (DynamicObject) changeData.getNewValue();
        this.getModel().setValue("taskrulev", taskRuleObj.getLong("vid"));
    }

    /**
     * 任务规则改变
     *
     * @param changeData 更改数据
     */
    private void taskRulePropertyChanged(ChangeData changeData) {
        // Clearing the task rule keeps the current entry rows as they are.
        if (null == changeData.getNewValue()) {
            return;
        }

        DynamicObject taskRuleObj = (DynamicObject) changeData.getNewValue();
        DynamicObjectCollection entryEntity = taskRuleObj.getDynamicObjectCollection("entryentity");
        // beginInit and endInit bracket the bulk row edits, and updateView pushes them to the grid
        // before init ends.
        this.getModel().beginInit();
        for (int i = 0; i < entryEntity.size(); i++) {
            // Inserts at index i instead of overwriting, so older rows shift down past the rule's
            // row count. For example, 2 old rows and a 3-row rule give 5 rows, then the loop below
            // removes rows 4 and 3.
            this.getModel().insertEntryRow("entryentity", i);
            this.getModel().setValue("payrollactg", entryEntity.get(i).get("payrollactg"), i);
            this.getModel().setValue("stopexecafterfail", entryEntity.get(i).get("stopexecafterfail"), i);
        }

        // 避免规则中映射多出行没删除
        for (int j = this.getModel().getEntryRowCount("entryentity") - 1; j >= entryEntity.size(); j--) {
            // Deletes from the last row backwards so the lower indices stay valid while rows are
            // removed.
            this.getModel().deleteEntryRow("entryentity", j);
        }
        this.getView().updateView("entryentity");
        this.getModel().endInit();
    }

    /**
     * 消息接收中心 改变
     *
     * @param changeData 更改数据
     */
    private void msgReceiveCenterPropertyChanged(ChangeData changeData) {
        // Enables the task rule only when a receive center is chosen and limits its lookup to that
        // center. Clearing the center disables the task rule but keeps its current value.
        DynamicObject msgReceiveCenterDyobj = (DynamicObject) changeData.getNewValue();
        if (null != msgReceiveCenterDyobj) {
            this.getView().setEnable(Boolean.TRUE, new String[]{TASK_RULE});
            setBasedataFilter(msgReceiveCenterDyobj, TASK_RULE);
        } else {
            this.getView().setEnable(Boolean.FALSE, new String[]{TASK_RULE});
        }
    }

    /**
     * 公司 改变
     *
     * @param changeData 更改数据
     */
    private void orgPropertyChanged(ChangeData changeData) {
        // A new org re-filters the receive center lookup. It also rebuilds the task-rule filter
        // from whatever receive center is still set, because that filter reads the org as well.
        // Clearing the org disables both dependent fields.
        DynamicObject orgDyobj = (DynamicObject) changeData.getNewValue();
        if (null != orgDyobj) {
            this.getView().setEnable(Boolean.TRUE, new String[]{MSG_RECEIVE});
            setBasedataFilter(orgDyobj, MSG_RECEIVE);
            DynamicObject msgReceiveCenterDyobj = (DynamicObject) this.getModel().getValue(MSG_RECEIVE);
            this.getView().setEnable(null != msgReceiveCenterDyobj, new String[]{TASK_RULE});
            if (null != msgReceiveCenterDyobj) {
                setBasedataFilter(msgReceiveCenterDyobj, TASK_RULE);
            }
        } else {
            this.getView().setEnable(Boolean.FALSE, new String[]{MSG_RECEIVE, TASK_RULE});
        }
    }

    /**
     * 设置 基础数据 过滤
     *
     * @param dyobj    基础数据对象
     * @param fieldKey 字段key
     */
    private void setBasedataFilter(DynamicObject dyobj, String fieldKey) {
        // Replaces all filters on the lookup control with the single filter built for this field.
        BasedataEdit basedataEdit =  this.getControl(fieldKey);
        QFilter qFilter = this.getBaseDataQFilter(dyobj, fieldKey);
        basedataEdit.setQFilters(Collections.singletonList(qFilter));
    }

    /**
     * For MSG_RECEIVE, candidates must belong to dyobj's org. For any other key, which means
     * taskrule, candidates must be created by the org currently in the model and subscribed under
     * dyobj's msgsubno.
     */
    private QFilter getBaseDataQFilter(DynamicObject dyobj, String fieldKey) {
        QFilter qFilter = null;
        if (SWCStringUtils.equals(fieldKey, MSG_RECEIVE)) {
            qFilter = new QFilter("org.id", "=", dyobj.get("id"));
        } else {
            DynamicObject orgDyobj = (DynamicObject) this.getModel().getValue("org");
            qFilter = new QFilter("createorg.id", "=", orgDyobj.get("id"));
            qFilter.and(new QFilter("msgsubscriber.msgsubno", "=", dyobj.getString("msgsubno")));
        }

        return qFilter;
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        if ("executetask".equals(afterDoOperationEventArgs.getOperateKey())) {
            this.getModel().setDataChanged(false);
            this.getView().invokeOperation("refresh");
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate source = (FormOperate) args.getSource();
        String operateKey = source.getOperateKey();
        switch (operateKey){
            case "donothing_showverifybill":
                this.showVerifyBill();
                break;
            default:
                break;
        }

    }

    private void showVerifyBill() {
        // An unset bill id reads as 0, which fails the existence check below and shows the tip
        // instead.
        long relBillId = getModel().getDataEntity().getLong("sumverifybillid");
        // 打开前先检查核定单是否存在
        SWCDataServiceHelper sumOrm = new SWCDataServiceHelper("hpdi_summaryvbill");
        if(!sumOrm.isExists(relBillId)){
            this.getView().showTipNotification(ResManager.loadKDString("您要读取的核定单数据在系统中不存在，可能已经被删除。",
                    "TaskCenterEdit_0", "swc-hpdi-formplugin", new Object[0]));
            return;
        }

        // Opens hpdi_sumvbillview on the related bill in EDIT status, in a new main tab.
        BaseShowParameter formShowParameter = new BaseShowParameter();
        formShowParameter.setFormId("hpdi_sumvbillview");
        formShowParameter.setPkId(relBillId);
        formShowParameter.setStatus(OperationStatus.EDIT);
        formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        this.getView().showForm(formShowParameter);
    }

    @Override
    public void beforeBindData(EventObject event) {
        super.beforeBindData(event);
        // 当前单据
        DynamicObject dataEntity = this.getModel().getDataEntity();
        DynamicObjectCollection entryEntity = dataEntity.getDynamicObjectCollection("entryentity");
        if (CollectionUtils.isEmpty(entryEntity)) {
            return;
        }

        EntryGrid entryGrid =  this.getControl("entryentity");
        List<String> opeIds = new ArrayList<>(1);
        opeIds.add("donothing_showverifybill");
        // Starts TRUE, and the &= FALSE below switches it off once any row keeps the action. For
        // example, for rows [no rule, manual with rule], row 0 loses the action and the column
        // stays visible.
        Boolean isNeedHideColumn = Boolean.TRUE;
        for (int i = 0; i < entryEntity.size(); i++) {
            DynamicObject entry = entryEntity.get(i);
            long crId = entry.getLong("collarule.id");
            String crClass = entry.getString("collaruleclass");
            boolean isManualVerify = entry.getBoolean("ismanualverify");
            // 只有手动核定且有核定规则的行才保留【核定】操作
            if(SWCStringUtils.isEmpty(crClass) || crId == 0 || !isManualVerify){
                // 其余行隐藏该操作
                entryGrid.hideOperateItems("operationcolumnap", i, opeIds);
            } else {
                isNeedHideColumn &= Boolean.FALSE;
            }
        }

        // Hides the whole operationcolumnap column only when no row kept the verify action.
        if(isNeedHideColumn){
            // 如果都需要隐藏，那么就隐藏整个列
            this.getView().setVisible(Boolean.FALSE, new String[]{"operationcolumnap"});
        }
    }

    /**
     * Returns related verify-bill data for a task id, keyed by string, from VerifyBillDataService.
     */
    private Map<String, Map<String, Object>> getAllRelVerifyBill(Long taskId) {
        return VerifyBillDataService.getInstance().getAllRelVerifyBillByTaskId(taskId);
    }
}
