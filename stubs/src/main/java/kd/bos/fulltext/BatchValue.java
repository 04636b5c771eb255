// Stand-in for the host platform's BatchValue.
package kd.bos.fulltext;

public interface BatchValue {
}
