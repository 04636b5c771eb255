// Stand-in for the host platform: builds a RowMeta from field names and types.
package kd.bos.algo;

public class RowMetaFactory {

    public static RowMeta createRowMeta(String[] names, DataType[] types) {
        Field[] fields = new Field[names.length];
        for (int i = 0; i < names.length; i++) {
            fields[i] = new Field(names[i], types[i]);
        }
        return new RowMeta(fields);
    }
}
