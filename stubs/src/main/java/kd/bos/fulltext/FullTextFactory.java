// Stand-in for the host platform's FullTextFactory.
package kd.bos.fulltext;

public class FullTextFactory {
}
