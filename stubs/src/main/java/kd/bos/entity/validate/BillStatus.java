// Stand-in for the host platform's BillStatus.
package kd.bos.entity.validate;

public class BillStatus {
}
