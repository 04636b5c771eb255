// Stand-in for the host platform: the event of list rows having been clicked.
package kd.bos.list.events;

import kd.bos.entity.datamodel.ListSelectedRowCollection;

public class ListRowClickEvent {

    private final ListSelectedRowCollection listSelectedRowCollection;

    public ListRowClickEvent(ListSelectedRowCollection listSelectedRowCollection) {
        this.listSelectedRowCollection = listSelectedRowCollection;
    }

    public ListSelectedRowCollection getListSelectedRowCollection() {
        return listSelectedRowCollection;
    }
}
