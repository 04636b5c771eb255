// Stand-in for the host platform: a full-text index property (name and data type).
package kd.bos.fulltext;

public class MatchProperty {
    private final String propertyName;
    private final FTDataType dataType;

    public MatchProperty(String propertyName, FTDataType dataType) {
        this.propertyName = propertyName;
        this.dataType = dataType;
    }

    public String getPropertyName() {
        return propertyName;
    }

    public FTDataType getDataType() {
        return dataType;
    }

    @Override
    public String toString() {
        return propertyName + ":" + dataType;
    }
}
