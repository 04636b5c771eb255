// Stand-in for the host platform's ResultSetHandler.
package kd.bos.db;

public class ResultSetHandler<T> {
}
