// Stand-in for the host platform: the edit control of a flex (assist dimension) field; no sub-field model exists here.
package kd.bos.form.field;

import kd.bos.entity.datamodel.IDataModel;

public class FlexEdit extends FieldEdit {

    public FlexEdit() {
    }

    public FlexEdit(String key) {
        super(key);
    }

    public IDataModel getFlexModel() {
        return null;
    }
}
