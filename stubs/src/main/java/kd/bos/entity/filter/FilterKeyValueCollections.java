// Stand-in for the host platform's FilterKeyValueCollections.
package kd.bos.entity.filter;

public class FilterKeyValueCollections {
}
