// Stand-in for the host platform's BillShowParameter.
package kd.bos.bill;

public class BillShowParameter {
}
