// Stand-in for the host platform's BillList.
package kd.bos.list;

public class BillList {
}
