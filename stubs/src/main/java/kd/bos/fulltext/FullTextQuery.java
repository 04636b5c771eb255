// Stand-in for the host platform's FullTextQuery.
package kd.bos.fulltext;

public class FullTextQuery {
}
