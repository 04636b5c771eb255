// Stand-in for the host platform: maps one imported source row (field values by key) to a data entity.
package kd.bos.form.operate.webapi;

import java.util.Map;

public class RowMapper {

    private Map<String, Object> sourceObj;

    public RowMapper(Map<String, Object> sourceObj) {
        this.sourceObj = sourceObj;
    }

    public Map<String, Object> getSourceObj() {
        return sourceObj;
    }
}
