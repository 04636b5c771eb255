// Stand-in for the host platform's FullTextUpdater.
package kd.bos.fulltext;

public class FullTextUpdater {
}
