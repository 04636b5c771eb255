// Stand-in for the host platform: a grid has bound the rows of a flex field; keeps must-input settings by row.
package kd.bos.form.flex.event;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GridFlexBindDataEvent extends EventObject {

    private final Map<String, Boolean> mustInput = new HashMap<>();

    public GridFlexBindDataEvent(Object source) {
        super(source);
    }

    /** Keeps the setting under "fieldKey#row". */
    public void setFlexMustInput(boolean value, List<String> fieldKeys, int row) {
        for (String fieldKey : fieldKeys) {
            mustInput.put(fieldKey + "#" + row, value);
        }
    }

    public Map<String, Boolean> getMustInput() {
        return mustInput;
    }
}
