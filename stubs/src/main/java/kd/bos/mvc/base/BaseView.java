// Stand-in for the host platform: a form page keeping what plug-ins set (controls, states, messages, forms shown, page cache); asks its plug-ins for controls it does not hold and runs its operations through them.
package kd.bos.mvc.base;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.Save;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.FlexProp;
import kd.bos.entity.property.OrgProp;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageTypes;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.DateRangeEdit;
import kd.bos.form.field.FlexEdit;
import kd.bos.form.field.OrgEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operate.formop.DeleteEntry;
import kd.bos.form.operate.formop.NewEntry;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.SessionManager;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class BaseView implements IFormView {

    private String pageId;
    private String entityId;
    private IDataModel model;
    private FormShowParameter formShowParameter = new FormShowParameter();
    private final IPageCache pageCache = new MapPageCache();
    private IFormView parentView;
    private OperationStatus status;
    private final Map<String, Control> controls = new LinkedHashMap<>();
    /**
     * Enable and visible states set by plug-ins are only recorded here for reading back, while the
     * platform's view sends them to the client.
     */
    private final Map<String, Boolean> enableStates = new LinkedHashMap<>();
    private final Map<String, Boolean> visibleStates = new LinkedHashMap<>();
    private final Map<String, Map<String, Object>> controlMetadata = new HashMap<>();
    /**
     * Messages and confirms are only recorded as text in this stub; the platform's view shows them
     * in the client.
     */
    private final List<String> messages = new ArrayList<>();
    /**
     * showForm only records the parameters in this stub; the platform opens the form in the
     * client.
     */
    private final List<FormShowParameter> formsShown = new ArrayList<>();
    private final List<String> invokedOperations = new ArrayList<>();
    private final List<AbstractFormPlugin> plugins = new ArrayList<>();
    private Object returnData;
    private boolean closed;

    public BaseView() {
        setPageId(UUID.randomUUID().toString().replace("-", ""));
    }

    /** The open view of the page (views register with the SessionManager under their page id). */
    public static IFormView getView(String pageId) {
        return pageId == null ? null : SessionManager.getCurrent().getView(pageId);
    }

    @Override
    public String getPageId() {
        return pageId;
    }

    public void setPageId(String pageId) {
        if (this.pageId != null) {
            SessionManager.getCurrent().removeView(this.pageId);
        }
        this.pageId = pageId;
        SessionManager.getCurrent().addView(pageId, this);
        formShowParameter.setPageId(pageId);
    }

    @Override
    public String getEntityId() {
        if (entityId == null && formShowParameter.getFormId() != null) {
            return FormMetadataCache.getFormConfig(formShowParameter.getFormId()).getEntityTypeId();
        }
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    /** The model tells the form's plug-ins of changed values. */
    public void setModel(IDataModel model) {
        this.model = model;
        if (model instanceof AbstractFormDataModel) {
            ((AbstractFormDataModel) model).setPlugins(plugins);
        }
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return formShowParameter;
    }

    public void setFormShowParameter(FormShowParameter formShowParameter) {
        this.formShowParameter = formShowParameter;
        if (formShowParameter.getPageId() != null) {
            setPageId(formShowParameter.getPageId());
        } else {
            formShowParameter.setPageId(pageId);
        }
    }

    @Override
    public IPageCache getPageCache() {
        return pageCache;
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> T getService(Class<T> serviceClass) {
        if (serviceClass == IPageCache.class) {
            return (T) pageCache;
        }
        if (serviceClass == IClientViewProxy.class) {
            return (T) new ClientViewProxy();
        }
        return null;
    }

    /** Registers a control of the form under its key. */
    public void addControl(Control control) {
        control.setView(this);
        controls.put(control.getKey(), control);
    }

    public Collection<Control> getControls() {
        return controls.values();
    }

    /** Registers a plug-in of the form; it is asked for the controls the form does not hold and gets its model's and operations' events. */
    public void addPlugin(AbstractFormPlugin plugin) {
        plugins.add(plugin);
    }

    /**
     * The control registered under the key. A key not registered gets the control a plug-in gives
     * in onGetControl, else a control made from its name
     * (search, tree, progress bar, tab, label, date range) or from the kind of the model's property
     * of that key (entry, org, base data, flex, date, other field); a key naming neither gets an
     * EntryGrid when it ends with entry/entity, else a plain Control. Register other controls
     * (combo fields, labels with other names, lists...) with addControl.
     */
    @SuppressWarnings("unchecked")
    @Override
    public <T extends Control> T getControl(String key) {
        Control control = controls.get(key);
        if (control == null) {
            OnGetControlArgs args = new OnGetControlArgs(this, key);
            for (AbstractFormPlugin plugin : plugins) {
                plugin.onGetControl(args);
            }
            // In this stub, a control missing from the map is made from its key as createControl
            // does, unlike the platform, which builds controls from the form's layout metadata.
            control = args.getControl() != null ? args.getControl() : createControl(key);
            addControl(control);
        }
        return (T) control;
    }

    protected Control createControl(String key) {
        String name = key.toLowerCase();
        boolean entryName = name.endsWith("entity") || name.endsWith("entry");
        if (name.contains("search") && !entryName) {
            return new Search(key);
        } else if (name.contains("tree")) {
            return new TreeView(key);
        } else if (name.contains("progressbar")) {
            return new ProgressBar(key);
        } else if (name.endsWith("tabap")) {
            return new Tab(key);
        } else if (name.contains("label")) {
            return new Label(key);
        } else if (name.contains("daterange")) {
            return new DateRangeEdit(key);
        }
        IDataEntityProperty prop = model == null ? null : model.getProperty(key);
        if (prop instanceof DynamicCollectionProperty || (prop == null && entryName)) {
            return new EntryGrid(key);
        } else if (prop instanceof OrgProp) {
            return new OrgEdit(key);
        } else if (prop instanceof BasedataProp) {
            return new BasedataEdit(key);
        } else if (prop instanceof FlexProp) {
            return new FlexEdit(key);
        } else if (prop != null && prop.getPropertyType() != null && Date.class.isAssignableFrom(prop.getPropertyType())) {
            return new DateEdit(key);
        } else if (prop != null) {
            return new TextEdit(key);
        }
        return new Control(key);
    }

    @Override
    public IFormView getParentView() {
        if (parentView == null) {
            return getView(formShowParameter.getParentPageId());
        }
        return parentView;
    }

    public void setParentView(IFormView parentView) {
        this.parentView = parentView;
        if (parentView != null) {
            formShowParameter.setParentPageId(parentView.getPageId());
        }
    }

    @Override
    public IFormView getViewNoPlugin(String pageId) {
        return getView(pageId);
    }

    @Override
    public String getServiceAppId(String pageId) {
        IFormView view = pageId == null || pageId.equals(this.pageId) ? this : getView(pageId);
        return view == null ? null : view.getFormShowParameter().getServiceAppId();
    }

    @Override
    public OperationStatus getStatus() {
        return status != null ? status : formShowParameter.getStatus();
    }

    @Override
    public void setStatus(OperationStatus status) {
        this.status = status;
    }

    @Override
    public void setEnable(Boolean enable, String... keys) {
        for (String key : keys) {
            enableStates.put(key, enable);
        }
    }

    /** Kept under "key#row". */
    @Override
    public void setEnable(Boolean enable, int rowIndex, String... keys) {
        for (String key : keys) {
            enableStates.put(key + "#" + rowIndex, enable);
        }
    }

    public Map<String, Boolean> getEnableStates() {
        return enableStates;
    }

    @Override
    public void setVisible(Boolean visible, String... keys) {
        for (String key : keys) {
            visibleStates.put(key, visible);
        }
    }

    public Map<String, Boolean> getVisibleStates() {
        return visibleStates;
    }

    /** Refreshing the client is display-only; nothing to keep. */
    @Override
    public void updateView() {
    }

    @Override
    public void updateView(String key) {
    }

    @Override
    public void updateControlMetadata(String key, Map<String, Object> metadata) {
        controlMetadata.put(key, metadata);
    }

    public Map<String, Map<String, Object>> getControlMetadata() {
        return controlMetadata;
    }

    @Override
    public void showMessage(String message) {
        messages.add("message: " + message);
    }

    @Override
    public void showMessage(String message, String detail, MessageTypes type) {
        messages.add("message: " + message + (detail == null ? "" : " / " + detail));
    }

    @Override
    public void showTipNotification(String message) {
        messages.add("tip: " + message);
    }

    @Override
    public void showTipNotification(String message, int delay) {
        showTipNotification(message);
    }

    @Override
    public void showSuccessNotification(String message) {
        messages.add("success: " + message);
    }

    @Override
    public void showSuccessNotification(String message, int delay) {
        showSuccessNotification(message);
    }

    @Override
    public void showErrorNotification(String message) {
        messages.add("error: " + message);
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options) {
        showConfirm(message, options, null);
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener callBack) {
        // The callback is never called in this stub, whereas in the platform the user's answer
        // reaches the listener's confirmCallBack.
        messages.add("confirm: " + message);
    }

    @Override
    public void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes confirmType,
            ConfirmCallBackListener callBack, Map<Integer, String> buttonCaptions) {
        messages.add("confirm: " + message + (detail == null ? "" : " / " + detail));
    }

    @Override
    public void showOperationResult(OperationResult result) {
        messages.add("operation result: " + result);
    }

    /** Messages shown, each prefixed with its kind (tip, success, error, message, confirm, operation result). */
    public List<String> getMessages() {
        return messages;
    }

    /** The loading mask is display-only; nothing to keep. */
    @Override
    public void showLoading(LocaleString text) {
    }

    @Override
    public void hideLoading() {
    }

    @Override
    public void showForm(FormShowParameter parameter) {
        if (parameter.getParentPageId() == null) {
            parameter.setParentPageId(pageId);
        }
        formsShown.add(parameter);
    }

    public List<FormShowParameter> getFormsShown() {
        return formsShown;
    }

    @Override
    public void invokeOperation(String operateKey) {
        invokeOperation(operateKey, OperateOption.create());
    }

    /** Kept in the invoked operations and run as the operation's button runs it (see operate). */
    @Override
    public void invokeOperation(String operateKey, OperateOption option) {
        invokedOperations.add(operateKey);
        FormOperate operate = operateOf(operateKey);
        operate.setOption(option);
        operate(operate);
    }

    /** The platform's operate type for the key: Save, NewEntry, DeleteEntry, else FormOperate. */
    public static FormOperate operateOf(String operateKey) {
        FormOperate operate = "save".equals(operateKey) ? new Save() : "newentry".equals(operateKey) ? new NewEntry()
                : "deleteentry".equals(operateKey) ? new DeleteEntry() : new FormOperate();
        operate.setOperateKey(operateKey);
        return operate;
    }

    /**
     * beforeDoOperation on the plug-ins; unless one cancels, the stand-in's operation service does the key's standard
     * work on the model's data with the operation's option, and afterDoOperation gets its result (null when cancelled).
     */
    public OperationResult operate(FormOperate operate) {
        operate.setView(this);
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(operate);
        for (AbstractFormPlugin plugin : plugins) {
            plugin.beforeDoOperation(before);
        }
        if (before.isCancel()) {
            return null;
        }
        OperationResult result = OperationServiceHelper.executeOperate(operate.getOperateKey(), getEntityId(),
                model == null ? new DynamicObject[0] : new DynamicObject[] {model.getDataEntity()}, operate.getOption());
        for (AbstractFormPlugin plugin : plugins) {
            plugin.afterDoOperation(new AfterDoOperationEventArgs(operate, operate.getOperateKey(), result));
        }
        return result;
    }

    public List<String> getInvokedOperations() {
        return invokedOperations;
    }

    @Override
    public void returnDataToParent(Object data) {
        // The data is only kept for getReturnData in this stub; in the platform it reaches the
        // parent's closed callback when this page closes.
        this.returnData = data;
    }

    public Object getReturnData() {
        return returnData;
    }

    @Override
    public void sendFormAction(IFormView view) {
    }

    /** Downloads happen in the client; nothing to keep. */
    @Override
    public void download(String url) {
    }

    @Override
    public void close() {
        // Closing only sets the flag in this stub, unlike the platform, which closes the page in
        // the client.
        closed = true;
    }

    public boolean isClosed() {
        return closed;
    }

    /** Page cache held in a map. */
    public class MapPageCache implements IPageCache {

        private final Map<String, String> values = new HashMap<>();

        @Override
        public String getPageId() {
            return pageId;
        }

        @Override
        public String get(String key) {
            return values.get(key);
        }

        @Override
        public void put(String key, String value) {
            values.put(key, value);
        }

        @Override
        public void remove(String key) {
            values.remove(key);
        }

        @Override
        public String getBigObject(String key) {
            return values.get(key);
        }

        @Override
        public void putBigObject(String key, String value) {
            values.put(key, value);
        }

        @Override
        public void saveChanges() {
        }

        @Override
        public String toString() {
            return values.toString();
        }
    }

    /** Client actions are display-only; nothing to keep. */
    private static class ClientViewProxy implements IClientViewProxy {

        @Override
        public void addAction(String actionName, Object param) {
        }

        @Override
        public void preInvokeControlMethod(String key, String methodName, Object[] args) {
        }
    }
}
