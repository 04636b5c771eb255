// Stand-in for the host platform: text entered in a search box.
package kd.bos.form.control.events;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

public class SearchEnterEvent extends EventObject {

    private String text;
    private List<Map<String, Object>> searchFields;

    public SearchEnterEvent(Object source, String text) {
        super(source);
        this.text = text;
    }

    public SearchEnterEvent(Object source, String text, List<Map<String, Object>> searchFields) {
        this(source, text);
        this.searchFields = searchFields;
    }

    public String getText() {
        return text;
    }

    public List<Map<String, Object>> getSearchFields() {
        return searchFields;
    }
}
