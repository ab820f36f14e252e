// Stand-in for the host platform's form view: opens a form id on a record, runs its plug-ins, keeps what they do.
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.FormMetadata;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.DataStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * Opening a form id makes a view on the record (loaded by the show parameter's pk id, else new), creates
 * the plug-ins the forms metadata binds to the form id and those the show parameter adds, and fires
 * preOpenForm, registerListener, afterCreateNewData (new records, in init mode), beforeBindData and afterBindData.
 * Operations fire beforeDoOperation, run the operation dispatcher on the record, then afterDoOperation.
 */
public class FormView implements IFormView {

    private static final Map<String, FormView> VIEWS = new ConcurrentHashMap<>();

    protected final FormShowParameter showParameter;

    protected final String formId;

    protected final String entityId;

    protected final AbstractFormDataModel model;

    protected final List<AbstractFormPlugin> plugins = new ArrayList<>();

    private final FormView parentView;

    private final Map<String, String> cache = new HashMap<>();

    private final IPageCache pageCache = new IPageCache() {
        public String get(String key) {
            return cache.get(key);
        }

        public void put(String key, String value) {
            cache.put(key, value);
        }

        public void remove(String key) {
            cache.remove(key);
        }
    };

    private final Map<String, Control> controls = new HashMap<>();

    private final Map<String, Boolean> visible = new HashMap<>();

    private final Map<String, Boolean> enable = new HashMap<>();

    private final List<String> tipNotifications = new ArrayList<>();

    private final List<String> errorNotifications = new ArrayList<>();

    private final List<String> successNotifications = new ArrayList<>();

    private final List<String> confirmMessages = new ArrayList<>();

    private final List<ConfirmCallBackListener> pendingConfirms = new ArrayList<>();

    private final List<FormShowParameter> shownForms = new ArrayList<>();

    private final List<String> invokedOperations = new ArrayList<>();

    private final ClientViewProxy clientViewProxy = new ClientViewProxy();

    private OperationStatus status;

    protected FormView(FormShowParameter showParameter, FormView parentView, String formId, DynamicObject dataEntity) {
        this.showParameter = showParameter;
        this.parentView = parentView;
        this.formId = formId;
        this.entityId = FormMetadata.getEntity(formId);
        this.status = showParameter.getStatus();
        this.model = new AbstractFormDataModel(dataEntity);
        this.model.setReferenceResolver(this::resolveReference);
        List<String> classes = new ArrayList<>(FormMetadata.getList(formId, pluginsKey()));
        for (String className : showParameter.getCustPlugins()) {
            if (!classes.contains(className)) {
                classes.add(className);
            }
        }
        for (String className : classes) {
            AbstractFormPlugin plugin = newPlugin(className);
            plugin.setView(this);
            plugins.add(plugin);
        }
        model.getPlugins().addAll(plugins);
        VIEWS.put(showParameter.getPageId(), this);
    }

    protected String pluginsKey() {
        return "plugins";
    }

    private static AbstractFormPlugin newPlugin(String className) {
        try {
            return (AbstractFormPlugin) Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("form plug-in can't be created: " + className, e);
        }
    }

    /** Opens the form of the show parameter; a BaseShowParameter's pk id names the record to edit. */
    public static FormView open(FormShowParameter showParameter) {
        return open(showParameter, null);
    }

    /** Opens a form id on the stored record with that pk, in EDIT status. */
    public static FormView open(String formId, Object pkId) {
        BaseShowParameter showParameter = new BaseShowParameter();
        showParameter.setFormId(formId);
        showParameter.setPkId(pkId);
        showParameter.setStatus(OperationStatus.EDIT);
        return open(showParameter);
    }

    /** Opens a form id on a new record. */
    public static FormView openNew(String formId) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(formId);
        return open(showParameter);
    }

    static FormView open(FormShowParameter showParameter, FormView parentView) {
        String formId = showParameter.getFormId();
        String entityId = FormMetadata.getEntity(formId);
        Object pkId = showParameter instanceof BaseShowParameter ? ((BaseShowParameter) showParameter).getPkId() : null;
        DynamicObject dataEntity = pkId == null ? null : load(entityId, pkId);
        boolean isNew = dataEntity == null;
        if (isNew) {
            dataEntity = BusinessDataServiceHelper.newDynamicObject(entityId);
            for (String pair : FormMetadata.getList(formId, "defaults")) {
                String[] fieldValue = pair.split(":", 2);
                String value = fieldValue[1].trim();
                dataEntity.set(fieldValue[0].trim(), "true".equals(value) || "false".equals(value) ? Boolean.valueOf(value) : value);
            }
        }
        FormView view = new FormView(showParameter, parentView, formId, dataEntity);
        view.fireOpen(isNew);
        return view;
    }

    protected static DynamicObject load(String entityId, Object pkId) {
        return DataStore.load(entityId, pkId);
    }

    protected void fireOpen(boolean isNew) {
        PreOpenFormEventArgs preOpen = new PreOpenFormEventArgs(showParameter);
        for (AbstractFormPlugin plugin : plugins) {
            plugin.preOpenForm(preOpen);
        }
        EventObject event = new EventObject(this);
        for (AbstractFormPlugin plugin : plugins) {
            plugin.registerListener(event);
        }
        if (isNew) {
            // the new record is still being initialised: values set here fire no change events
            model.beginInit();
            for (AbstractFormPlugin plugin : plugins) {
                plugin.afterCreateNewData(event);
            }
            model.endInit();
        }
        bindData();
    }

    protected void bindData() {
        EventObject event = new EventObject(this);
        for (AbstractFormPlugin plugin : plugins) {
            plugin.beforeBindData(event);
        }
        for (AbstractFormPlugin plugin : plugins) {
            plugin.afterBindData(event);
        }
    }

    /** The entity a reference field points at: from the entity metadata, else from the form's "refs". */
    protected String getReferencedEntity(String key) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityId);
        String entry = model.getEntryOf(key, false);
        IDataEntityProperty property = entry == null ? type.getProperties().get(key)
            : type.getAllEntities().get(entry).getProperties().get(key);
        if (property instanceof BasedataProp) {
            return ((BasedataProp) property).getBaseEntityId();
        }
        return FormMetadata.getPaired(formId, "refs", key);
    }

    private Object resolveReference(String key, Object value) {
        if (value == null || value instanceof DynamicObject || value instanceof DynamicObjectCollection) {
            return value;
        }
        String refEntity = getReferencedEntity(key);
        if (refEntity == null) {
            return value;
        }
        String text = String.valueOf(value).trim();
        if (text.isEmpty() || "0".equals(text)) {
            return null;
        }
        return load(refEntity, text.matches("-?\\d+") ? (Object) Long.valueOf(text) : text);
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    public IPageCache getPageCache() {
        return pageCache;
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return showParameter;
    }

    @Override
    public String getEntityId() {
        return entityId;
    }

    @Override
    public IFormView getParentView() {
        return parentView;
    }

    @Override
    public IFormView getView(String pageId) {
        return pageId == null ? null : VIEWS.get(pageId);
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T extends Control> T getControl(String key) {
        return (T) controls.computeIfAbsent(key, this::createControl);
    }

    private Control createControl(String key) {
        Control control;
        String type = FormMetadata.getPaired(formId, "controls", key);
        if (type != null) {
            control = newControl(type);
        } else if (model.getDataEntity().getDataEntityType().getProperties().get(key) instanceof EntryProp
            || "entryentity".equals(key)) {
            control = new EntryGrid();
        } else if (getReferencedEntity(key) != null) {
            control = new BasedataEdit();
        } else {
            control = new Control();
        }
        control.setKey(key);
        control.setView(this);
        return control;
    }

    private static Control newControl(String type) {
        String[] packages = {"kd.bos.form.control.", "kd.bos.form.field.", "kd.bos.form.container.",
            "kd.bos.ext.hr.ruleengine.controls."};
        for (String pkg : packages) {
            try {
                return (Control) Class.forName(pkg + type).getDeclaredConstructor().newInstance();
            } catch (ClassNotFoundException e) {
                // try the next package
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("control can't be created: " + type, e);
            }
        }
        throw new IllegalStateException("unknown control type: " + type);
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> T getService(Class<T> type) {
        return type == IClientViewProxy.class || type == ClientViewProxy.class ? (T) clientViewProxy : null;
    }

    @Override
    public void setEnable(Boolean enabled, String... keys) {
        for (String key : keys) {
            enable.put(key, enabled);
        }
    }

    @Override
    public void setEnable(Boolean enabled, int rowIndex, String... keys) {
        for (String key : keys) {
            enable.put(key + "#" + rowIndex, enabled);
        }
    }

    public boolean isEnable(String key) {
        return enable.getOrDefault(key, Boolean.TRUE);
    }

    public boolean isEnable(String key, int rowIndex) {
        return enable.getOrDefault(key + "#" + rowIndex, isEnable(key));
    }

    @Override
    public void setVisible(Boolean shown, String... keys) {
        for (String key : keys) {
            visible.put(key, shown);
        }
    }

    public boolean isVisible(String key) {
        return visible.getOrDefault(key, Boolean.TRUE);
    }

    @Override
    public void setStatus(OperationStatus status) {
        this.status = status;
    }

    public OperationStatus getStatus() {
        return status;
    }

    @Override
    public void showErrorNotification(String message) {
        errorNotifications.add(message);
    }

    @Override
    public void showTipNotification(String message) {
        tipNotifications.add(message);
    }

    @Override
    public void showSuccessNotification(String message) {
        successNotifications.add(message);
    }

    public List<String> getErrorNotifications() {
        return errorNotifications;
    }

    public List<String> getTipNotifications() {
        return tipNotifications;
    }

    public List<String> getSuccessNotifications() {
        return successNotifications;
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener) {
        // The dialog is only recorded, and no answer comes until answerConfirm is called, whereas
        // the platform shows it and calls confirmCallBack when the user closes it.
        confirmMessages.add(message);
        pendingConfirms.add(listener);
    }

    @Override
    public void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes type,
        ConfirmCallBackListener listener) {
        // The detail text and confirm type are dropped here, unlike the platform, which shows them
        // in the dialog.
        showConfirm(message, options, listener);
    }

    public List<String> getConfirmMessages() {
        return confirmMessages;
    }

    /** Answers the last open confirm dialog: its plug-in, or every plug-in, gets confirmCallBack. */
    public void answerConfirm(MessageBoxResult result) {
        if (pendingConfirms.isEmpty()) {
            throw new IllegalStateException("no confirm dialog is open");
        }
        ConfirmCallBackListener listener = pendingConfirms.remove(pendingConfirms.size() - 1);
        MessageBoxClosedEvent event = new MessageBoxClosedEvent(this, listener.getCallBackId(), result, null);
        List<AbstractFormPlugin> targets = listener.getPlugin() != null
            ? Collections.singletonList(listener.getPlugin()) : new ArrayList<>(plugins);
        for (AbstractFormPlugin plugin : targets) {
            plugin.confirmCallBack(event);
        }
    }

    /** Shows another form: it is kept, and opened as a child view reachable by its page id. */
    @Override
    public void showForm(FormShowParameter parameter) {
        // The form is opened at once on the same thread, so its plug-in events run before showForm
        // returns, whereas the platform opens it on the client after the current request.
        shownForms.add(parameter);
        if (parameter instanceof ListShowParameter) {
            ListView.open((ListShowParameter) parameter);
        } else {
            open(parameter, this);
        }
    }

    public List<FormShowParameter> getShownForms() {
        return shownForms;
    }

    /** A toolbar item is clicked: every plug-in gets itemClick. */
    public void itemClick(String itemKey) {
        ItemClickEvent event = new ItemClickEvent(getControl(itemKey), itemKey);
        for (AbstractFormPlugin plugin : new ArrayList<>(plugins)) {
            plugin.itemClick(event);
        }
    }

    @Override
    public OperationResult invokeOperation(String operateKey) {
        return invokeOperation(operateKey, null);
    }

    @Override
    public OperationResult invokeOperation(String operateKey, OperateOption option) {
        FormOperate operate = new FormOperate(operateKey, option != null ? option : OperateOption.create());
        invokedOperations.add(operateKey);
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(operate);
        for (AbstractFormPlugin plugin : new ArrayList<>(plugins)) {
            plugin.beforeDoOperation(before);
        }
        if (before.isCancel()) {
            OperationResult cancelled = new OperationResult();
            cancelled.setSuccess(false);
            return cancelled;
        }
        OperationResult result = doOperation(operateKey, operate.getOption());
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(operate, operateKey, result);
        for (AbstractFormPlugin plugin : new ArrayList<>(plugins)) {
            plugin.afterDoOperation(after);
        }
        return result;
    }

    public List<String> getInvokedOperations() {
        return invokedOperations;
    }

    /** Runs the operation through the dispatcher, then the view's own part of the form-side keys. */
    protected OperationResult doOperation(String operateKey, OperateOption option) {
        // The row keys always act on the entry entryentity and on that grid's selected rows,
        // whereas on the platform the entry comes from the operation's settings.
        OperationResult result = OperationServiceHelper.executeOperate(operateKey, entityId,
            new DynamicObject[] {model.getDataEntity()}, option);
        EntryGrid grid = getControl("entryentity");
        int[] selected = grid.getSelectRows();
        switch (operateKey) {
            case "refresh":
                refresh();
                break;
            case "newentry":
                model.createNewEntryRow("entryentity");
                break;
            case "deleteentry":
                model.deleteEntryRows("entryentity", selected);
                break;
            case "moveentryup":
            case "moveentrydown":
                moveEntryRow(selected, "moveentryup".equals(operateKey) ? -1 : 1);
                break;
            default:
                break;
        }
        return result;
    }

    private void moveEntryRow(int[] selected, int step) {
        DynamicObjectCollection rows = model.getEntryEntity("entryentity");
        if (selected.length == 1 && selected[0] + step >= 0 && selected[0] + step < rows.size()) {
            Collections.swap(rows, selected[0], selected[0] + step);
        }
    }

    /** Reloads the record from the store and binds it again. */
    protected void refresh() {
        DynamicObject dataEntity = model.getDataEntity();
        DynamicObject stored = load(entityId, dataEntity.getPkValue());
        if (stored != null) {
            dataEntity.getValues().clear();
            dataEntity.getValues().putAll(stored.getValues());
        }
        model.setDataChanged(false);
        bindData();
    }

    @Override
    public void updateView() {
    }

    @Override
    public void updateView(String key) {
    }

    @Override
    public void cacheFormShowParameter() {
    }
}
