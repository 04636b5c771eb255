// Stand-in for the host platform: design metadata of an entry grid; its items are the grid's field controls.
package kd.bos.metadata.form.control;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.container.Container;
import kd.bos.form.control.Control;

public class EntryAp {

    private String key;
    private final List<Control> items = new ArrayList<>();

    public EntryAp() {
    }

    public EntryAp(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public List<Control> getItems() {
        return items;
    }

    /** The grid as the client gets it: its key and one column per item. */
    public Map<String, Object> createControl() {
        List<Map<String, Object>> columns = new ArrayList<>();
        for (Control item : items) {
            Map<String, Object> column = new HashMap<>();
            column.put("id", item.getKey());
            column.put("dataIndex", item.getKey());
            columns.add(column);
        }
        Map<String, Object> control = new HashMap<>();
        control.put("id", key);
        control.put("columns", columns);
        return control;
    }

    /** The grid as the server uses it: a container of the item controls. */
    public Control buildRuntimeControl() {
        Container container = new Container(key);
        container.getItems().addAll(items);
        return container;
    }
}
