// Stand-in for the host platform's SqlBuilder.
package kd.bos.db;

public class SqlBuilder {
}
