// Stand-in for the host platform: a list page as plug-ins see it (selection, filters, refresh).
package kd.bos.list;

import java.util.List;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.ControlFilters;
import kd.bos.form.IFormView;

public interface IListView extends IFormView {

    String getBillFormId();

    ListSelectedRowCollection getSelectedRows();

    ListSelectedRowCollection getCurrentListAllRowCollection();

    ListSelectedRow getCurrentSelectedRowInfo();

    Object getFocusRowPkId();

    ControlFilters getControlFilters();

    List<Long> getSelectedMainOrgIds();

    void clearSelection();

    void refresh();
}
