// Stand-in for the host platform's ListField.
package kd.bos.entity.datamodel;

public class ListField {
}
