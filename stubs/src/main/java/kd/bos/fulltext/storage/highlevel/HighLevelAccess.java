// Stand-in for the host platform's HighLevelAccess.
package kd.bos.fulltext.storage.highlevel;

public class HighLevelAccess {
}
