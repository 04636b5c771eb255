// Stand-in for the host platform: opens a transaction scope (see TXHandle).
package kd.bos.db.tx;

public class TX {

    public static TXHandle required() {
        return new TXHandle();
    }

    public static TXHandle required(String key) {
        return new TXHandle();
    }

    public static TXHandle requiresNew() {
        return new TXHandle();
    }

    public static TXHandle requiresNew(String key) {
        return new TXHandle();
    }
}
