// Stand-in for the host platform: the edit control of a base data field.
package kd.bos.form.field;

import kd.bos.form.field.events.BeforeF7SelectListener;

public class BasedataEdit extends FieldEdit {

    private String displayProp;

    public BasedataEdit() {
    }

    public BasedataEdit(String key) {
        super(key);
    }

    /** F7 selections are delivered by the host calling the plug-in; listeners are not kept here. */
    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
    }

    public String getDisplayProp() {
        return displayProp;
    }

    public void setDisplayProp(String displayProp) {
        this.displayProp = displayProp;
    }
}
