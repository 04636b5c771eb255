// Stand-in for the host platform: the event before a bill list creates its columns (field keys, added columns).
package kd.bos.list.events;

import java.util.ArrayList;
import java.util.List;

import kd.bos.list.BillListColumnDesc;

public class BeforeCreateListColumnsEvent {

    private List<String> fieldKeys = new ArrayList<>();
    private final List<BillListColumnDesc> billListColumns = new ArrayList<>();

    public List<String> getFieldKeys() {
        return fieldKeys;
    }

    public void setFieldKeys(List<String> fieldKeys) {
        this.fieldKeys = fieldKeys;
    }

    public void addBillListColumn(BillListColumnDesc column) {
        billListColumns.add(column);
    }

    public List<BillListColumnDesc> getBillListColumns() {
        return billListColumns;
    }
}
