// Stand-in for the host platform's FilterField.
package kd.bos.fulltext.storage;

public class FilterField {
}
