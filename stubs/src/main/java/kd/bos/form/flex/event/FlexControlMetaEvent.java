// Stand-in for the host platform: the sub-fields of a flex field are being laid out; keeps must-input and visible settings.
package kd.bos.form.flex.event;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FlexControlMetaEvent extends EventObject {

    private final Map<String, Boolean> mustInput = new HashMap<>();
    private final Map<String, Boolean> visible = new HashMap<>();

    public FlexControlMetaEvent(Object source) {
        super(source);
    }

    public void setMustInput(boolean value, List<String> fieldKeys) {
        for (String fieldKey : fieldKeys) {
            mustInput.put(fieldKey, value);
        }
    }

    public void setVisable(boolean value, List<String> fieldKeys) {
        for (String fieldKey : fieldKeys) {
            visible.put(fieldKey, value);
        }
    }

    public Map<String, Boolean> getMustInput() {
        return mustInput;
    }

    public Map<String, Boolean> getVisible() {
        return visible;
    }
}
