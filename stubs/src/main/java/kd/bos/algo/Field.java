// Stand-in for the host platform: one column (name and type) of a RowMeta.
package kd.bos.algo;

public class Field {

    private final String name;
    private final DataType dataType;

    public Field(String name, DataType dataType) {
        this.name = name;
        this.dataType = dataType;
    }

    public String getName() {
        return name;
    }

    public String getAlias() {
        return name;
    }

    public DataType getDataType() {
        return dataType;
    }

    @Override
    public String toString() {
        return name + ":" + dataType;
    }
}
