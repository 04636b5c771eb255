// Stand-in for the host platform: one full-text query result row.
package kd.bos.fulltext;

import java.util.LinkedHashMap;
import java.util.Map;

public class FTRowData {
    private final Object pkId;
    private final Map<String, Object> values;

    public FTRowData(Object pkId, Map<String, Object> values) {
        this.pkId = pkId;
        this.values = values == null ? new LinkedHashMap<String, Object>() : values;
    }

    public String getPkId() {
        return pkId == null ? null : String.valueOf(pkId);
    }

    public Object get(String property) {
        return values.get(property);
    }

    public Map<String, Object> getValues() {
        return values;
    }
}
