// Stand-in for the host platform's QueryBuilder.
package kd.bos.entity.list;

public class QueryBuilder {
}
