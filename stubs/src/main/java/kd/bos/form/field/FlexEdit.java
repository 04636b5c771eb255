// Stand-in for the host platform: the edit control of a flex (assist dimension) field; holds the model of its sub-fields.
package kd.bos.form.field;

import kd.bos.entity.datamodel.IDataModel;

public class FlexEdit extends FieldEdit {

    private IDataModel flexModel;

    public FlexEdit() {
    }

    public FlexEdit(String key) {
        super(key);
    }

    public IDataModel getFlexModel() {
        return flexModel;
    }

    public void setFlexModel(IDataModel flexModel) {
        this.flexModel = flexModel;
    }
}
