// Stand-in for the host platform's FullTextUpdaterImpl.
package kd.bos.fulltext.impl;

public class FullTextUpdaterImpl {
}
