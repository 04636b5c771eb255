// Stand-in for the host platform's PropertyValue.
package kd.bos.fulltext;

public class PropertyValue {
}
