// Stand-in for the host platform: the column types of an in-memory DataSet.
package kd.bos.algo;

public class DataType {

    public static final DataType StringType = new DataType("String");
    public static final DataType LongType = new DataType("Long");
    public static final DataType IntegerType = new DataType("Integer");
    public static final DataType BigDecimalType = new kd.bos.algo.datatype.BigDecimalType();
    public static final DataType BooleanType = new DataType("Boolean");
    public static final DataType DateType = new DataType("Date");
    public static final DataType TimestampType = new DataType("Timestamp");

    private final String name;

    protected DataType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }
}
