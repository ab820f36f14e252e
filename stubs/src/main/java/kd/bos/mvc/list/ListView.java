// Stand-in for the host platform's list view: lists an entity's rows through its list plug-ins.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.ColumnDesc;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.filter.FilterColumn;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.IListColumn;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.FormMetadata;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * The list of the show parameter's bill form id: its "listplugins", columns from "listcolumns" and filter
 * columns from "listfilters". Binding fires beforeBindData, filterContainerInit, beforeCreateListColumns,
 * afterBindData; each load fires beforeCreateListDataProvider, reads the page and fires packageData per
 * cell. Operations run on the selected rows.
 */
public class ListView extends FormView {

    /**
     * Only this one page, starting at the first row, is ever read, and the stub has no way to move
     * to another page; the host's list fetches further pages as the user pages through them.
     */
    private static final int PAGE_SIZE = 1000;

    private List<IListColumn> listColumns = new ArrayList<>();

    private List<FilterColumn> filterColumns = new ArrayList<>();

    private final List<Map<String, Object>> shownRows = new ArrayList<>();

    private final List<Object> selectedPks = new ArrayList<>();

    protected ListView(ListShowParameter showParameter) {
        super(showParameter, null, listedFormId(showParameter),
            BusinessDataServiceHelper.newDynamicObject(FormMetadata.getEntity(listedFormId(showParameter))));
    }

    private static String listedFormId(ListShowParameter showParameter) {
        return showParameter.getBillFormId() != null ? showParameter.getBillFormId() : showParameter.getFormId();
    }

    @Override
    protected String pluginsKey() {
        return "listplugins";
    }

    /** Opens the list of a bill form id. */
    public static ListView open(String billFormId) {
        ListShowParameter showParameter = new ListShowParameter();
        showParameter.setFormId("bos_list");
        showParameter.setBillFormId(billFormId);
        showParameter.setStatus(OperationStatus.VIEW);
        return open(showParameter);
    }

    /** Opens the list of the show parameter's bill form id. */
    public static ListView open(ListShowParameter showParameter) {
        ListView view = new ListView(showParameter);
        view.fireOpen(false);
        return view;
    }

    @Override
    protected void bindData() {
        EventObject event = new EventObject(this);
        for (AbstractFormPlugin plugin : plugins) {
            plugin.beforeBindData(event);
        }
        filterColumns = new ArrayList<>();
        for (String column : FormMetadata.getList(formId, "listfilters")) {
            filterColumns.add(new FilterColumn(column));
        }
        FilterContainerInitArgs filterArgs = new FilterContainerInitArgs(this, filterColumns);
        listColumns = new ArrayList<>();
        for (String column : FormMetadata.getList(formId, "listcolumns")) {
            listColumns.add(new ColumnDesc(column));
        }
        BeforeCreateListColumnsArgs columnArgs = new BeforeCreateListColumnsArgs(this, listColumns);
        for (AbstractListPlugin plugin : listPlugins()) {
            plugin.filterContainerInit(filterArgs);
            plugin.beforeCreateListColumns(columnArgs);
        }
        for (AbstractFormPlugin plugin : plugins) {
            plugin.afterBindData(event);
        }
        loadData();
    }

    private List<AbstractListPlugin> listPlugins() {
        List<AbstractListPlugin> listPlugins = new ArrayList<>();
        for (AbstractFormPlugin plugin : plugins) {
            if (plugin instanceof AbstractListPlugin) {
                listPlugins.add((AbstractListPlugin) plugin);
            }
        }
        return listPlugins;
    }

    private void loadData() {
        BeforeCreateListDataProviderArgs providerArgs = new BeforeCreateListDataProviderArgs(this);
        providerArgs.setListDataProvider(new ListDataProvider());
        for (AbstractListPlugin plugin : listPlugins()) {
            plugin.beforeCreateListDataProvider(providerArgs);
        }
        ListDataProvider provider = providerArgs.getListDataProvider();
        provider.setEntityId(entityId);
        provider.setQFilters(((ListShowParameter) showParameter).getListFilterParameter().getQFilters());
        provider.setOrderBy(((ListShowParameter) showParameter).getListFilterParameter().getOrderBy());
        DynamicObjectCollection rows = provider.getData(0, PAGE_SIZE);
        shownRows.clear();
        for (DynamicObject row : rows) {
            Map<String, Object> shown = new LinkedHashMap<>();
            shown.put("id", row.getPkValue());
            for (IListColumn column : listColumns) {
                PackageDataEvent event = new PackageDataEvent(column, row, row.get(column.getListFieldKey()));
                for (AbstractListPlugin plugin : listPlugins()) {
                    plugin.packageData(event);
                }
                shown.put(column.getListFieldKey(), event.getFormatValue());
            }
            shownRows.add(shown);
        }
    }

    public List<IListColumn> getListColumns() {
        return listColumns;
    }

    public List<FilterColumn> getFilterColumns() {
        return filterColumns;
    }

    /** The listed rows as shown: "id" and each column's (packaged) value. */
    public List<Map<String, Object>> getShownRows() {
        return shownRows;
    }

    public void selectRows(Object... pks) {
        selectedPks.clear();
        for (Object pk : pks) {
            selectedPks.add(pk);
        }
    }

    @Override
    protected OperationResult doOperation(String operateKey, OperateOption option) {
        List<DynamicObject> selected = new ArrayList<>();
        for (Object pk : selectedPks) {
            DynamicObject row = load(entityId, pk);
            if (row != null) {
                selected.add(row);
            }
        }
        OperationResult result = OperationServiceHelper.executeOperate(operateKey, entityId,
            selected.toArray(new DynamicObject[0]), option);
        if ("refresh".equals(operateKey)) {
            loadData();
        } else if ("new".equals(operateKey)) {
            BaseShowParameter showParameter = new BaseShowParameter();
            showParameter.setFormId(formId);
            showParameter.setStatus(OperationStatus.ADDNEW);
            showForm(showParameter);
        }
        return result;
    }
}
