// Stand-in for the host platform: data types of full-text index fields.
package kd.bos.fulltext;

public enum FTDataType {
    LONG,
    STRING
}
