// Stand-in for the host platform: one combination of assist dimension values (saved as one assist group row).
package kd.bos.entity.flex;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class FlexEntireData {

    public enum FlexFieldDataType {
        LONG, STRING
    }

    /** One dimension value of the combination. */
    public class FlexData {
        private String propId;
        private Object value;
        private FlexFieldDataType dbType;

        public FlexData() {
        }

        public FlexData(FlexProperty flexProperty, Object value) {
            this.propId = flexProperty.getFlexField();
            this.value = value;
        }

        public String getPropId() {
            return propId;
        }

        public void setPropId(String propId) {
            this.propId = propId;
        }

        public Object getValue() {
            return value;
        }

        public void setValue(Object value) {
            this.value = value;
        }

        public FlexFieldDataType getDbType() {
            return dbType;
        }

        public void setDbType(FlexFieldDataType dbType) {
            this.dbType = dbType;
        }
    }

    private long id;
    private List<FlexData> flexDatas = new ArrayList<>();

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setFlexDatas(List<FlexData> flexDatas) {
        this.flexDatas = flexDatas;
    }

    /** The values as "field=value" joined with ";", ordered by field, so equal combinations give equal text. */
    public String concatFlexData() {
        TreeMap<String, Object> sorted = new TreeMap<>();
        for (FlexData data : flexDatas) {
            sorted.put(data.getPropId(), data.getValue());
        }
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, Object> e : sorted.entrySet()) {
            if (sb.length() > 0) {
                sb.append(';');
            }
            sb.append(e.getKey()).append('=').append(e.getValue());
        }
        return sb.toString();
    }
}
