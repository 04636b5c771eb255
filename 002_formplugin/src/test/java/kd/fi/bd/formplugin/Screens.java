/*
 * Drives a form plug-in through the host's event sequence against in-memory views and models, and
 * builds the test data the plug-ins read. open wires controls, model, show parameters and view,
 * then fires the opening callbacks in order. The other helpers each raise one user action on that
 * same plug-in and model, so open must run first. obj and refs prepare entities and the
 * reference-field metadata that the plug-ins later load.
 */
package kd.fi.bd.formplugin;

import java.util.EventObject;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.OrgProp;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.base.BaseView;
import kd.bos.mvc.form.FormDataModel;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** Runs screen plug-ins the way the host does: view, model, opening events, then single events. */
public final class Screens {

    private Screens() {
    }

    /** A new object of the entity with the field values (name, value pairs), stored when save is true. */
    public static DynamicObject obj(String entity, boolean save, Object... nameValues) {
        // Values are set in argument order, so a repeated name keeps its last value; an odd number
        // of arguments fails on the missing value, and a non-String name fails the cast.
        DynamicObject o = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < nameValues.length; i += 2) {
            o.set((String) nameValues[i], nameValues[i + 1]);
        }
        if (save) {
            // Saving only on request lets a test keep an object as unsaved form data or store it
            // for the plug-in to query.
            SaveServiceHelper.save(new DynamicObject[] {o});
        }
        return o;
    }

    /** Declares reference fields (name, entity pairs; "entry.name" for entry fields) as the metadata would. */
    public static void refs(String entity, String... nameRefs) {
        for (int i = 0; i < nameRefs.length; i += 2) {
            // The head type is fetched again for each pair, so an entry path in one pair never
            // carries over into the next.
            DynamicObjectType type = EntityMetadataCache.getDataEntityType(entity);
            String[] path = nameRefs[i].split("\\.");
            // For "vbizorgentry.vbizorg" the entry "vbizorgentry" is created once if absent and
            // "vbizorg" is added to its row type; any segments between the first and last are
            // ignored.
            if (path.length > 1) {
                if (!(type.getProperty(path[0]) instanceof EntryProp)) {
                    type.addProperty(new EntryProp(path[0], new DynamicObjectType(path[0])));
                }
                type = ((EntryProp) type.getProperty(path[0])).getItemType();
            }
            // Only references to bos_org become org properties; every other entity gets a plain
            // base data property.
            BasedataProp prop = "bos_org".equals(nameRefs[i + 1]) ? new OrgProp() : new BasedataProp();
            prop.setName(path[path.length - 1]);
            prop.setComplexType(EntityMetadataCache.getDataEntityType(nameRefs[i + 1]));
            type.addProperty(prop);
        }
    }

    /** Opens the plug-in on the view: ADDNEW runs afterCreateNewData, other states afterLoadData. */
    public static <V extends BaseView> V open(final AbstractFormPlugin plugin, final V view, DynamicObject data,
            OperationStatus status, Map<String, Object> params, Control... controls) {
        for (Control control : controls) {
            view.addControl(control);
        }
        // new data in the model is announced to the plug-in, as the host does
        FormDataModel model = new FormDataModel() {
            @Override
            public void createNewData(DynamicObject dataEntity) {
                super.createNewData(dataEntity);
                plugin.afterCreateNewData(new EventObject(view));
            }
        };
        model.setDataEntity(data);
        view.getFormShowParameter().setStatus(status);
        if (params != null) {
            view.getFormShowParameter().getCustomParams().putAll(params);
        }
        // Controls, data, status and params are all in place before the first plug-in callback, so
        // initialize can already read them.
        view.setModel(model);
        plugin.setView(view);
        // One event object, with the view as its source, is shared by all the opening callbacks.
        EventObject open = new EventObject(view);
        plugin.initialize();
        plugin.registerListener(open);
        // Only ADDNEW takes the new-data path; VIEW and every other status take the load path.
        if (status == OperationStatus.ADDNEW) {
            plugin.afterCreateNewData(open);
        } else {
            plugin.afterLoadData(open);
        }
        plugin.beforeBindData(open);
        plugin.afterBindData(open);
        return view;
    }

    /** Sets a head field and fires propertyChanged. */
    public static void change(AbstractFormPlugin plugin, String key, Object value) {
        DynamicObject data = plugin.getModel().getDataEntity();
        // The old value is read before the write so the event carries both; row -1 marks a head
        // field.
        Object old = plugin.getModel().getValue(key);
        plugin.getModel().setValue(key, value);
        fire(plugin, data, key, old, value, -1);
    }

    /** Sets a field of an entry row and fires propertyChanged. */
    public static void change(AbstractFormPlugin plugin, String entry, String key, Object value, int row) {
        // The row is written directly instead of through the model's setValue, so only the fired
        // propertyChanged reports the change; the row must already exist.
        DynamicObject target = plugin.getModel().getEntryRowEntity(entry, row);
        Object old = target.get(key);
        target.set(key, value);
        fire(plugin, target, key, old, value, row);
    }

    private static void fire(AbstractFormPlugin plugin, DynamicObject target, String key, Object old, Object value, int row) {
        // The property is looked up on the target's own type, so entry keys resolve against the
        // row type; each event holds a single change.
        plugin.propertyChanged(new PropertyChangedArgs(target.getDataEntityType().getProperty(key),
                new ChangeData[] {new ChangeData(row, target, old, value)}));
    }

    /** beforeItemClick, then itemClick unless cancelled; returns whether it went on. */
    public static boolean itemClick(AbstractFormPlugin plugin, String key) {
        BeforeItemClickEvent before = new BeforeItemClickEvent(plugin.getView(), key);
        plugin.beforeItemClick(before);
        // The cancel flag is read after beforeItemClick returns; a cancelled click never reaches
        // itemClick and yields false.
        if (!before.isCancel()) {
            plugin.itemClick(new ItemClickEvent(plugin.getView(), key));
        }
        return !before.isCancel();
    }

    public static void click(AbstractFormPlugin plugin, String key) {
        // The event source is the control registered on the view under that key.
        plugin.click(new EventObject(plugin.getView().getControl(key)));
    }

    /** beforeDoOperation, then afterDoOperation with a successful result unless cancelled; returns whether it went on. */
    public static boolean operate(AbstractFormPlugin plugin, FormOperate operate, String key) {
        // The caller's operate object is changed in place, so a test can read the options the
        // plug-in set on it after the call.
        operate.setOperateKey(key);
        operate.setView(plugin.getView());
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(operate);
        plugin.beforeDoOperation(before);
        if (!before.isCancel()) {
            // No operation actually runs; afterDoOperation always sees a successful result, so a
            // failure case has to build its own events.
            OperationResult result = new OperationResult();
            result.setSuccess(true);
            plugin.afterDoOperation(new AfterDoOperationEventArgs(operate, key, result));
        }
        return !before.isCancel();
    }
}
