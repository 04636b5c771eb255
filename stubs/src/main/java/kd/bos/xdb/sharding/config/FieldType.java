// Stand-in for the host platform's FieldType.
package kd.bos.xdb.sharding.config;

public enum FieldType {
    ;
}
