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
    private final ListSelectedRowCollection currentListAllRows = new ListSelectedRowCollection();
    private final ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();
    private final ControlFilters controlFilters = new ControlFilters();
    private final List<Long> selectedMainOrgIds = new ArrayList<>();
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
        return getBillFormId();
    }

    @Override
    public ListSelectedRowCollection getSelectedRows() {
        return selectedRows;
    }

    @Override
    public ListSelectedRowCollection getCurrentListAllRowCollection() {
        return currentListAllRows;
    }

    /** The first selected row. */
    @Override
    public ListSelectedRow getCurrentSelectedRowInfo() {
        return selectedRows.isEmpty() ? null : selectedRows.get(0);
    }

    @Override
    public Object getFocusRowPkId() {
        ListSelectedRow row = getCurrentSelectedRowInfo();
        return row == null ? null : row.getPrimaryKeyValue();
    }

    @Override
    public ControlFilters getControlFilters() {
        return controlFilters;
    }

    @Override
    public List<Long> getSelectedMainOrgIds() {
        return selectedMainOrgIds;
    }

    @Override
    public void clearSelection() {
        selectedRows.clear();
    }

    @Override
    public void refresh() {
        // Unlike the platform's list view, which reloads and redraws its rows on refresh, this
        // stub only counts the call, so the selection, the rows and the filters stay as they were.
        refreshCount++;
    }

    /** How often the list was refreshed, for a host to print. */
    public int getRefreshCount() {
        return refreshCount;
    }
}
