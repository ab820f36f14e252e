/*
 * Read-only form for a message receive center that fills its related-task grid and its
 * summary-bill grid when data is bound. A cloud collaboration switch picks one of two task panels.
 * When it is on, collaboration tasks go into "reltaskflexentitynew" inside "reltaskflexnew"; when
 * it is off, task center records go into "entryentity" inside "reltaskflex". Both branches filter
 * on this center's id, and the summary-bill grid is filled afterwards under the same switch. Each
 * fill hides its panel when nothing matches; otherwise it loads rows inside an init block and
 * clears the changed flag, so opening the form leaves no unsaved changes.
 */
package kd.swc.hpdi.formplugin.web.msgreceive;

import java.util.EventObject;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.swc.hpdi.business.cloudcolla.HPDICloudCollaHelper;
import kd.swc.hpdi.business.msgreceive.TaskCenterDataHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 *  消息接收中心 单据界面插件
 */
public class MsgReceiveCenterEdit extends AbstractFormPlugin {

    @Override
    public void beforeBindData(EventObject eventObject) {
        super.beforeBindData(eventObject);
        // The form is always put in view status, so the loaded grids are display only.
        this.getView().setStatus(OperationStatus.VIEW);

        DynamicObject dataEntity = this.getModel().getDataEntity();
        long id = dataEntity.getLong("id");

        // Exactly one task panel is shown after this branch, and the chosen panel is hidden again
        // if its query finds no rows.
        if (HPDICloudCollaHelper.getInstance().getCollaCtrFunctional()) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"reltaskflex"});
            this.getView().setVisible(Boolean.TRUE, new String[]{"reltaskflexnew"});
            setCollaTaskEntry(id);
        } else {
            this.getView().setVisible(Boolean.FALSE, new String[]{"reltaskflexnew"});
            this.getView().setVisible(Boolean.TRUE, new String[]{"reltaskflex"});
            setTaskCenterEntry(id);
        }

        setSummaryvBillEntity(id);
    }

    private void setCollaTaskEntry(long id) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hpdi_collatask");
        QFilter filter = new QFilter("orgmsgrecvcenter.id", "=", id);
        // Only enabled collaboration tasks linked to this center are listed.
        filter.and("enable", "=","1");

        String selectProperties = "id, taskrule";
        DynamicObject[] dynamicObjectColl;
        //执行顺序正序排序
        dynamicObjectColl = helper.query(selectProperties, new QFilter[] {filter}, "executeseq asc");

        if (dynamicObjectColl == null || dynamicObjectColl.length == 0) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"reltaskflexnew"});
            return;
        }

        AbstractFormDataModel dataModel = (AbstractFormDataModel)this.getModel();
        dataModel.beginInit();
        TableValueSetter setter = new TableValueSetter();
        // A single column holds the task id as a reference value, and each addRow supplies one
        // value for it.
        setter.addField("collatask",new Object[0]);
        for (int i = 0; i < dynamicObjectColl.length; i++) {
            DynamicObject collaTaskRow = dynamicObjectColl[i];
            setter.addRow(new Object[] {
                collaTaskRow.getLong("id")
            });
        }

        dataModel.batchCreateNewEntryRow("reltaskflexentitynew", setter);
        dataModel.endInit();
        this.getModel().endInit();
        // The changed flag is reset after loading, so the filled rows do not count as user edits.
        this.getModel().setDataChanged(false);
    }

    private void setTaskCenterEntry(long id) {
        TaskCenterDataHelper taskCenterDataHelper = new TaskCenterDataHelper();
        // Looks up the task centers linked to this message receive center id.
        DynamicObject[] taskCenters = taskCenterDataHelper.getTaskCenterByMsgReceiveId(id);

        if (taskCenters == null || taskCenters.length == 0) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"reltaskflex"});
            return;
        }

        AbstractFormDataModel dataModel = (AbstractFormDataModel)this.getModel();
        dataModel.beginInit();
        TableValueSetter setter = new TableValueSetter();
        setter.addField("taskcenter",new Object[0]);
        for (int i = 0; i < taskCenters.length; i++) {
            DynamicObject taskCenter = taskCenters[i];
            // The primary key is the value placed in the "taskcenter" reference column.
            setter.addRow(new Object[] {
                taskCenter.getPkValue()
            });
        }

        dataModel.batchCreateNewEntryRow("entryentity", setter);
        dataModel.endInit();
        this.getModel().endInit();
        this.getModel().setDataChanged(false);
    }

    private void setSummaryvBillEntity(long id) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hpdi_summaryvbill");
        String selectProperties = "billno, name, flowtype, orgteam, dutyworkrole, changetime, " +
                "taskarrange, auditstatus, createtime, taskarrangeclass";
        QFilter filter = new QFilter("orgmsgrecvcenter.id", "=", id);
        // Summary bills whose audit status is "F" are left out.
        filter.and("auditstatus", "!=", "F");
        // The task arrange class must match the active switch: "hpdi_taskarrange" when
        // collaboration is on, "hpdi_taskrule" when it is off.
        if (HPDICloudCollaHelper.getInstance().getCollaCtrFunctional()) {
            filter.and("taskarrangeclass", "=","hpdi_taskarrange");
        } else {
            filter.and("taskarrangeclass", "=","hpdi_taskrule");
        }

        DynamicObject[] dynamicObjectColl;
        dynamicObjectColl = helper.queryOriginalArray(selectProperties, new QFilter[] {filter});

        if (dynamicObjectColl == null || dynamicObjectColl.length == 0) {
            // If no bill matches, the summary panel is hidden and its grid stays empty.
            this.getView().setVisible(Boolean.FALSE, new String[]{"summaryvbillflex"});
            return;
        }

        AbstractFormDataModel dataModel = (AbstractFormDataModel)this.getModel();
        dataModel.beginInit();
        TableValueSetter setter = new TableValueSetter();
        // The field list fixes the column positions, and the values in each addRow must follow the
        // same order. That is how "name" lands in "billname" and "createtime" lands in
        // "billcreatetime".
        setter.addField("billno",new Object[0]);
        setter.addField("billname",new Object[0]);
        setter.addField("flowtype",new Object[0]);
        setter.addField("orgteam",new Object[0]);
        setter.addField("dutyworkrole",new Object[0]);
        setter.addField("changetime",new Object[0]);
        setter.addField("taskarrangeclass",new Object[0]);
        setter.addField("taskarrange",new Object[0]);
        setter.addField("auditstatus",new Object[0]);
        setter.addField("billcreatetime",new Object[0]);

        for (int row = 0; row < dynamicObjectColl.length; row++) {
            DynamicObject summaryBillData = dynamicObjectColl[row];
            setter.addRow(new Object[] {
                    summaryBillData.getString("billno"), summaryBillData.getString("name"),
                    summaryBillData.get("flowtype"), summaryBillData.get("orgteam"), summaryBillData.get("dutyworkrole"),
                    summaryBillData.get("changetime"), summaryBillData.get("taskarrangeclass"), summaryBillData.get("taskarrange"),
                    summaryBillData.get("auditstatus"), summaryBillData.get("createtime")
            });
        }

        dataModel.batchCreateNewEntryRow("summaryvbillentity", setter);
        dataModel.endInit();
        this.getModel().endInit();
        this.getModel().setDataChanged(false);
    }
}
