// Stand-in for the host platform's ListSelectedRowCollection.
package kd.bos.entity.datamodel;

public class ListSelectedRowCollection {
}
