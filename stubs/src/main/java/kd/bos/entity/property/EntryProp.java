// Stand-in for the host platform's EntryProp.
package kd.bos.entity.property;

public class EntryProp {
}
