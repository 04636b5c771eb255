// Stand-in for the host platform's EntryType.
package kd.bos.entity;

public class EntryType {
}
