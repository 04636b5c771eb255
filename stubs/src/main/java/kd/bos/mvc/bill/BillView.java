// Stand-in for the host platform's BillView.
package kd.bos.mvc.bill;

public class BillView {
}
