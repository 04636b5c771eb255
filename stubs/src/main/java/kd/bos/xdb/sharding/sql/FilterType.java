// Stand-in for the host platform's FilterType.
package kd.bos.xdb.sharding.sql;

public class FilterType {
}
