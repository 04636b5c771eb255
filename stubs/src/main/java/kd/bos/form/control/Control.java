// Stand-in for the host platform: a control of a form, found by key, keeping its view.
package kd.bos.form.control;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickListener;

public class Control {

    protected String key;
    protected IFormView view;

    public Control() {
    }

    public Control(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public IFormView getView() {
        return view;
    }

    public void setView(IFormView view) {
        this.view = view;
    }

    public IDataModel getModel() {
        return view == null ? null : view.getModel();
    }

    /** Clicks are delivered by the host calling the plug-in; listeners are not kept here. */
    public void addClickListener(ClickListener listener) {
    }

    public void addItemClickListener(ItemClickListener listener) {
    }
}
