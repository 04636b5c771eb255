// Stand-in for the host platform's BasedataItem.
package kd.bos.entity.datamodel;

public class BasedataItem {
}
