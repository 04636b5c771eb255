// Stand-in for the host platform's Storage.
package kd.bos.fulltext.storage;

public class Storage {
}
