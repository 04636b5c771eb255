// Stand-in for the host platform: a filter value naming the base data it refers to.
package kd.bos.orm.query;

public class MultiBaseDataFilterValue implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    private final String baseDataName;
    private final String joinProperty;
    private final Object value;

    public MultiBaseDataFilterValue(String baseDataName, String joinProperty, Object value) {
        this.baseDataName = baseDataName;
        this.joinProperty = joinProperty;
        this.value = value;
    }

    public String getBaseDataName() {
        return baseDataName;
    }

    public String getJoinProperty() {
        return joinProperty;
    }

    public Object getValue() {
        return value;
    }
}
