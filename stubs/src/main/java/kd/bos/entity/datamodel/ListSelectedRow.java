// Stand-in for the host platform's ListSelectedRow.
package kd.bos.entity.datamodel;

public class ListSelectedRow {
}
