// Stand-in for the host platform: the type of a sharding field.
package kd.bos.xdb.sharding.config;

public enum FieldType {
    LONG
}
