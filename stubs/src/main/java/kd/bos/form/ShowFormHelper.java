// Stand-in for the host platform: builds show parameters for list forms.
package kd.bos.form;

import kd.bos.list.ListShowParameter;

public class ShowFormHelper {

    public static ListShowParameter createShowListForm(String entityId, boolean isMultiSelect) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId(entityId);
        parameter.setFormId("bos_listf7");
        parameter.setMultiSelect(isMultiSelect);
        parameter.setLookUp(true);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        return parameter;
    }
}
