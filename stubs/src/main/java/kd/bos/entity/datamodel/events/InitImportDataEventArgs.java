// Stand-in for the host platform: the event before an import starts, with all rows to import.
package kd.bos.entity.datamodel.events;

import java.util.List;
import java.util.Map;

public class InitImportDataEventArgs {

    private final List<Map<String, Object>> sourceDataList;

    public InitImportDataEventArgs(List<Map<String, Object>> sourceDataList) {
        this.sourceDataList = sourceDataList;
    }

    public List<Map<String, Object>> getSourceDataList() {
        return sourceDataList;
    }
}
