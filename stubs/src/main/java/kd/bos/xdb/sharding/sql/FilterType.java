// Stand-in for the host platform: the kinds of sharding hint condition.
package kd.bos.xdb.sharding.sql;

public enum FilterType {
    eq, in_range
}
