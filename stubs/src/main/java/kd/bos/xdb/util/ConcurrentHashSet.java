// Stand-in for the host platform's ConcurrentHashSet.
package kd.bos.xdb.util;

public class ConcurrentHashSet<T> {
}
