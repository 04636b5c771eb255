// Stand-in for the host platform's FullTextQueryImpl.
package kd.bos.fulltext.impl;

public class FullTextQueryImpl {
}
