// Stand-in for the host platform: base of list form plug-ins; the host calls these event methods.
package kd.bos.list.plugin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.ControlFilters;
import kd.bos.form.IFormView;
import kd.bos.form.events.AfterQueryOfExportEvent;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeQueryOfExportEvent;
import kd.bos.form.events.ExportFileEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.IListView;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.events.EnableCustomSumEvent;
import kd.bos.list.events.ListRowClickEvent;

public class AbstractListPlugin extends AbstractFormPlugin {

    /** The control filters of the list view, or null when the view is no list. */
    public ControlFilters getControlFilters() {
        IFormView view = getView();
        return view instanceof IListView ? ((IListView) view).getControlFilters() : null;
    }

    public ListSelectedRowCollection getSelectedRows() {
        IFormView view = getView();
        return view instanceof IListView ? ((IListView) view).getSelectedRows() : new ListSelectedRowCollection();
    }

    public List<Long> getSelectedMainOrgIds() {
        IFormView view = getView();
        return view instanceof IListView ? ((IListView) view).getSelectedMainOrgIds() : new ArrayList<>();
    }

    /** Reloads the list. */
    public void reload() {
        IFormView view = getView();
        if (view instanceof IListView) {
            ((IListView) view).refresh();
        }
    }

    public void setFilter(SetFilterEvent e) {
    }

    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
    }

    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
    }

    public void beforeShowBill(BeforeShowBillFormEvent e) {
    }

    public void listRowClick(ListRowClickEvent e) {
    }

    public void billListHyperLinkClick(HyperLinkClickArgs args) {
    }

    public void setEnableCustomSum(EnableCustomSumEvent e) {
    }

    public void filterContainerInit(FilterContainerInitArgs args) {
    }

    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
    }

    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
    }

    public void filterContainerAfterSearchClick(FilterContainerSearchClickArgs args) {
    }

    public void beforeQueryOfExport(BeforeQueryOfExportEvent e) {
    }

    public void afterQueryOfExport(AfterQueryOfExportEvent e) {
    }

    public void afterExportFile(ExportFileEvent e) {
    }
}
