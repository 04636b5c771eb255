// Stand-in for the host platform: what a list form is opened with (bill form id, filters, list options).
package kd.bos.list;

import kd.bos.form.FormShowParameter;

public class ListShowParameter extends FormShowParameter {

    private String billFormId;
    private ListFilterParameter listFilterParameter = new ListFilterParameter();
    private boolean lookUp;
    private boolean multiSelect = true;

    public String getBillFormId() {
        return billFormId;
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    public ListFilterParameter getListFilterParameter() {
        return listFilterParameter;
    }

    public void setListFilterParameter(ListFilterParameter listFilterParameter) {
        this.listFilterParameter = listFilterParameter;
    }

    public boolean isLookUp() {
        return lookUp;
    }

    public void setLookUp(boolean lookUp) {
        this.lookUp = lookUp;
    }

    public boolean isMultiSelect() {
        return multiSelect;
    }

    public void setMultiSelect(boolean multiSelect) {
        this.multiSelect = multiSelect;
    }

    /** The display options below are not used here. */
    public void setShowQuickFilter(boolean showQuickFilter) {
    }

    public void setShowFilter(boolean showFilter) {
    }

    public void setShowUsed(boolean showUsed) {
    }

    public void setShowApproved(boolean showApproved) {
    }

    public void setIsolationOrg(boolean isolationOrg) {
    }
}
