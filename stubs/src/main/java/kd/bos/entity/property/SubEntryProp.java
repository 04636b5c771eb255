// Stand-in for the host platform's SubEntryProp.
package kd.bos.entity.property;

public class SubEntryProp {
}
