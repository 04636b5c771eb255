/*
 * Runs a handler on a Closeable and closes it afterwards, even when the handler throws. A null
 * Closeable returns empty without calling the handler, and a null handler result also gives empty.
 * Close failures are logged, not thrown.
 */
package kd.fi.bd.util;

import java.io.Closeable;
import java.io.IOException;
import java.util.Optional;
import java.util.function.Function;

import kd.bos.logging.LogFactory;

public class SafeStreamCloseHelper {

    public static Optional<?> handleClosable(Closeable closeable, Function<Closeable, ?> streamHandler) {
        if (closeable == null) {
            return Optional.empty();
        }
        try {
            return Optional.ofNullable(streamHandler.apply(closeable));
        } finally {
            try {
                closeable.close();
            } catch (IOException e) {
                LogFactory.getLog(SafeStreamCloseHelper.class).error("io exception caught with the closeable: " + closeable.toString(), e);
            }
        }
    }

}
