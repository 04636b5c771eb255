// Stand-in for the host platform: the event before a bill list creates its columns (field keys, added columns).
package kd.bos.list.events;

import java.util.ArrayList;
import java.util.List;

import kd.bos.list.BillListColumnDesc;

public class BeforeCreateListColumnsEvent {

    private List<String> fieldKeys = new ArrayList<>();

    public List<String> getFieldKeys() {
        return fieldKeys;
    }

    public void setFieldKeys(List<String> fieldKeys) {
        this.fieldKeys = fieldKeys;
    }

    /** Columns are not built here; the added column is not kept. */
    public void addBillListColumn(BillListColumnDesc column) {
    }
}
