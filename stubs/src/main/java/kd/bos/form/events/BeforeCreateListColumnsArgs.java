// Stand-in for the host platform: a list is about to create its columns; plug-ins change them.
package kd.bos.form.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.list.IListColumn;

public class BeforeCreateListColumnsArgs extends EventObject {

    private List<IListColumn> listColumns;

    public BeforeCreateListColumnsArgs(Object source, List<IListColumn> listColumns) {
        super(source);
        this.listColumns = listColumns == null ? new ArrayList<>() : listColumns;
    }

    public List<IListColumn> getListColumns() {
        return listColumns;
    }
}
