// Stand-in for the host platform's ConcurrentReferenceHashMap.
package kd.bos.orm.util;

public class ConcurrentReferenceHashMap {
}
