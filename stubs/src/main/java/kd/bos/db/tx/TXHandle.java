// Stand-in for the host platform: a transaction scope; statements commit at once here, so marking
// a rollback and closing the scope do nothing.
package kd.bos.db.tx;

public class TXHandle implements AutoCloseable {

    public void markRollback() {
    }

    @Override
    public void close() {
    }
}
