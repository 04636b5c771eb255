// Stand-in for the host platform's BillListColumnDesc.
package kd.bos.list;

public class BillListColumnDesc {
}
