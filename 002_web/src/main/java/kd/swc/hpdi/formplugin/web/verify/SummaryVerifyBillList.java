/*
 * List of verification summary bills that adapts to a cloud collaboration switch. Before binding,
 * it limits the list to bills of the current task arrange class. When columns and filter fields
 * are built, it drops the task fields of the mode that is off: the "taskrule" and "taskcenter"
 * names when the switch is on, and the "taskrulen" and "taskcentern" names when it is off. After
 * the create-task operation, the list is refreshed.
 */
package kd.swc.hpdi.formplugin.web.verify;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.filter.FilterColumn;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.IListColumn;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.swc.hpdi.business.cloudcolla.HPDICloudCollaHelper;

/**
 * 校验汇总
 * 
 */
public class SummaryVerifyBillList extends AbstractListPlugin {
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        ListShowParameter parameter = (ListShowParameter)this.getView().getFormShowParameter();
        // The extra filter is added to the filters of the show parameter itself, so it applies
        // together with any filters the list already has.
        parameter.getListFilterParameter().getQFilters()
            .add(new QFilter(
                "taskarrangeclass", "=", HPDICloudCollaHelper.getInstance().getCurrentTaskArrangeNumber())); // 只显示当前任务编排类型下的单据
        // Caching the changed show parameter keeps the added filter for later requests of this
        // page.
        this.getView().cacheFormShowParameter();
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
    }

    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        super.beforeCreateListColumns(args);
        // Columns are collected first and removed after the loop, because removing from the list
        // while iterating over it would throw a ConcurrentModificationException.
        List<IListColumn> removeList = new ArrayList<>(10);
        if (HPDICloudCollaHelper.getInstance().getCollaCtrFunctional()) {
            List<IListColumn> listColumns = args.getListColumns();
            for (IListColumn listColumn : listColumns) {
                // Keys are matched ignoring case, so a column keyed "TaskRule.Name" is removed as
                // well.
                String key = listColumn.getListFieldKey();
                // 云协作开启时去除旧任务字段的列
                if ("taskrule.name".equalsIgnoreCase(key)) {
                    removeList.add(listColumn);
                }
                if ("taskcenter.name".equalsIgnoreCase(key)) {
                    removeList.add(listColumn);
                }
            }
        } else {
            List<IListColumn> listColumns = args.getListColumns();
            for (IListColumn listColumn : listColumns) {
                String key = listColumn.getListFieldKey();
                // 云协作关闭时去除新任务字段的列
                if ("taskrulen.name".equalsIgnoreCase(key)) {
                    removeList.add(listColumn);
                }
                if ("taskcentern.name".equalsIgnoreCase(key)) {
                    removeList.add(listColumn);
                }
            }
        }
        // Columns not named in the active branch stay as they are.
        args.getListColumns().removeAll(removeList);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs event) {
        super.afterDoOperation(event);
        String operateKey = event.getOperateKey();
        switch (operateKey) {
            // The refresh reloads the list so the tasks created by this operation show up; other
            // operations do nothing here.
            case "donothing_createtask":
                this.getView().invokeOperation("refresh");
                break;
        }
    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
    }

    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        super.filterContainerSearchClick(args);
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);

        // Filter fields of the scheme follow the same rule as the list columns, so a column
        // removed from the list cannot be filtered on either.
        List<FilterColumn> removeList = new ArrayList<>(10);
        if (HPDICloudCollaHelper.getInstance().getCollaCtrFunctional()) {
            List<FilterColumn> schemeFilterColumns = args.getSchemeFilterColumns();
            for (FilterColumn schemeFilterColumn : schemeFilterColumns) {
                String key = schemeFilterColumn.getFieldName();
                // 云协作开启时去除旧任务字段的过滤列
                if ("taskrule.name".equalsIgnoreCase(key)) {
                    removeList.add(schemeFilterColumn);
                }
                if ("taskcenter.name".equalsIgnoreCase(key)) {
                    removeList.add(schemeFilterColumn);
                }
            }
        } else {
            List<FilterColumn> schemeFilterColumns = args.getSchemeFilterColumns();
            for (FilterColumn schemeFilterColumn : schemeFilterColumns) {
                String key = schemeFilterColumn.getFieldName();
                // 云协作关闭时去除新任务字段的过滤列
                if ("taskrulen.name".equalsIgnoreCase(key)) {
                    removeList.add(schemeFilterColumn);
                }
                if ("taskcentern.name".equalsIgnoreCase(key)) {
                    removeList.add(schemeFilterColumn);
                }
            }
        }

        // Filter fields are removed after the loop, for the same reason as the columns.
        args.getSchemeFilterColumns().removeAll(removeList);
    }

}
