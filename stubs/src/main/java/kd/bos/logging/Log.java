// Stand-in for the host platform: a logger (LogFactory hands out one writing to the console).
package kd.bos.logging;

public interface Log {

    boolean isDebugEnabled();

    boolean isInfoEnabled();

    boolean isErrorEnabled();

    void debug(String message, Object... args);

    void info(String message, Object... args);

    void warn(String message, Object... args);

    void error(String message, Object... args);

    void error(Throwable e);
}
