// Stand-in for the host platform's StorageFactory.
package kd.bos.fulltext.storage;

public class StorageFactory {
}
