// Stand-in for the host platform: the fields an operation plug-in asks the host to load.
package kd.bos.entity.plugin;

import java.util.ArrayList;
import java.util.List;

public class PreparePropertysEventArgs {
    private final List<String> fieldKeys;

    public PreparePropertysEventArgs() {
        this(new ArrayList<>());
    }

    public PreparePropertysEventArgs(List<String> fieldKeys) {
        this.fieldKeys = fieldKeys;
    }

    public List<String> getFieldKeys() {
        return fieldKeys;
    }
}
