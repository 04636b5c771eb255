// Stand-in for the host platform: the list control of a list form (entity, filters, rows, selection).
package kd.bos.list;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.Control;
import kd.bos.list.events.CreateListColumnsListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class BillList extends Control {

    private String billFormId;
    private QFilter filter;
    private final ListFilterParameter filterParameter = new ListFilterParameter();
    private final ListSelectedRowCollection rows = new ListSelectedRowCollection();
    private final ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();
    private int refreshCount;
    private boolean allSelected;

    public BillList() {
    }

    public BillList(String key) {
        super(key);
    }

    public String getBillFormId() {
        return billFormId;
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    public ListFilterParameter getFilterParameter() {
        return filterParameter;
    }

    public QFilter getFilter() {
        return filter;
    }

    public void setFilter(QFilter filter) {
        this.filter = filter;
    }

    /** Columns are not built here; the listener is not kept. */
    public void addCreateListColumnsListener(CreateListColumnsListener listener) {
    }

    /** The rows the list currently shows. */
    public ListSelectedRowCollection getRows() {
        return rows;
    }

    public ListSelectedRowCollection getSelectedRows() {
        return selectedRows;
    }

    /** Selects every row shown, also the rows a later refresh shows. */
    public void selectAllRows() {
        allSelected = true;
        selectedRows.clear();
        selectedRows.addAll(rows);
    }

    public void clearSelection() {
        allSelected = false;
        selectedRows.clear();
    }

    /** Reads the rows of the bill form entity that pass the list's filters. */
    public void refreshData() {
        rows.clear();
        if (billFormId == null) {
            return;
        }
        List<QFilter> filters = filterParameter.getAllFilters();
        if (filter != null) {
            filters.add(filter);
        }
        for (DynamicObject row : QueryServiceHelper.query(billFormId, "id,number,name", filters.toArray(new QFilter[0]))) {
            rows.add(new ListSelectedRow(row.get("id"), row.getString("number"), row.getString("name")));
        }
        if (allSelected) {
            selectedRows.clear();
            selectedRows.addAll(rows);
        }
    }

    public void refresh() {
        refreshCount++;
        refreshData();
    }

    public int getRefreshCount() {
        return refreshCount;
    }
}
