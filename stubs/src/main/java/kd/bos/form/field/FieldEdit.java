// Stand-in for the host platform: the edit control of a field; keeps must-input and enable state.
package kd.bos.form.field;

import kd.bos.form.control.Control;

public class FieldEdit extends Control {

    private boolean mustInput;

    public FieldEdit() {
    }

    public FieldEdit(String key) {
        super(key);
    }

    public String getFieldKey() {
        return key;
    }

    public boolean isMustInput() {
        return mustInput;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }

    /** The entry key is not used here. */
    public void setEntryKey(String entryKey) {
    }

    /** Enables or disables the field (key + appendKey) in a row; kept by the view. */
    public void setEnable(String appendKey, boolean enable, int rowIndex) {
        if (view != null) {
            view.setEnable(enable, rowIndex, key + (appendKey == null ? "" : appendKey));
        }
    }
}
