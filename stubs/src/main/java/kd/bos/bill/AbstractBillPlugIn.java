// Stand-in for the host platform's AbstractBillPlugIn.
package kd.bos.bill;

public class AbstractBillPlugIn {
}
