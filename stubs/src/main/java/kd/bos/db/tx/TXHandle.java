// Stand-in for the host platform's TXHandle.
package kd.bos.db.tx;

public class TXHandle {
}
