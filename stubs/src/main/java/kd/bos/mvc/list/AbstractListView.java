// Stand-in for the host platform: a list page (bill form, rows shown, selection, control filters).
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.ControlFilters;
import kd.bos.form.FormShowParameter;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;

public class AbstractListView extends FormView implements IListView {

    private String billFormId;
    private String entityTypeId;
    private ListSelectedRowCollection currentListAllRows = new ListSelectedRowCollection();
    private ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();
    private ListSelectedRow currentSelectedRowInfo;
    private Object focusRowPkId;
    private ControlFilters controlFilters = new ControlFilters();
    private List<Long> selectedMainOrgIds = new ArrayList<>();
    private int refreshCount;

    @Override
    public String getBillFormId() {
        if (billFormId == null) {
            FormShowParameter parameter = getFormShowParameter();
            if (parameter instanceof ListShowParameter) {
                return ((ListShowParameter) parameter).getBillFormId();
            }
        }
        return billFormId;
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    public String getEntityTypeId() {
        return entityTypeId != null ? entityTypeId : getBillFormId();
    }

    public void setEntityTypeId(String entityTypeId) {
        this.entityTypeId = entityTypeId;
    }

    @Override
    public ListSelectedRowCollection getSelectedRows() {
        return selectedRows;
    }

    public void setSelectedRows(ListSelectedRowCollection selectedRows) {
        this.selectedRows = selectedRows;
    }

    @Override
    public ListSelectedRowCollection getCurrentListAllRowCollection() {
        return currentListAllRows;
    }

    public void setCurrentListAllRowCollection(ListSelectedRowCollection rows) {
        this.currentListAllRows = rows;
    }

    @Override
    public ListSelectedRow getCurrentSelectedRowInfo() {
        if (currentSelectedRowInfo == null && !selectedRows.isEmpty()) {
            return selectedRows.get(0);
        }
        return currentSelectedRowInfo;
    }

    public void setCurrentSelectedRowInfo(ListSelectedRow row) {
        this.currentSelectedRowInfo = row;
    }

    @Override
    public Object getFocusRowPkId() {
        if (focusRowPkId == null && getCurrentSelectedRowInfo() != null) {
            return getCurrentSelectedRowInfo().getPrimaryKeyValue();
        }
        return focusRowPkId;
    }

    public void setFocusRowPkId(Object focusRowPkId) {
        this.focusRowPkId = focusRowPkId;
    }

    @Override
    public ControlFilters getControlFilters() {
        return controlFilters;
    }

    public void setControlFilters(ControlFilters controlFilters) {
        this.controlFilters = controlFilters;
    }

    @Override
    public List<Long> getSelectedMainOrgIds() {
        return selectedMainOrgIds;
    }

    public void setSelectedMainOrgIds(List<Long> selectedMainOrgIds) {
        this.selectedMainOrgIds = selectedMainOrgIds;
    }

    @Override
    public void clearSelection() {
        selectedRows.clear();
        currentSelectedRowInfo = null;
        focusRowPkId = null;
    }

    @Override
    public void refresh() {
        refreshCount++;
    }

    /** How often the list was refreshed, for a host to print. */
    public int getRefreshCount() {
        return refreshCount;
    }
}
