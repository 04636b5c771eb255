// Stand-in for the host platform: creates thread-local holders.
package kd.bos.util;

import java.util.function.Supplier;

public class ThreadLocals {

    public static <T> ThreadLocal<T> create() {
        return new ThreadLocal<T>();
    }

    public static <T> ThreadLocal<T> create(Supplier<? extends T> initial) {
        return ThreadLocal.withInitial(initial);
    }
}
