/*
 * Wraps platform loggers in a dynamic proxy that adds a fixed prefix to string messages of info,
 * warn and error calls, and drops info calls unless a supplied condition returns true. The getLog
 * overloads fill in defaults (an empty prefix, then DebugTrace::enable) and pass the real logger
 * to ExtLogProxy. ExtLogProxy forwards every other Log method to the real logger unchanged.
 */
package kd.fi.bd.logger;

import com.google.common.collect.ImmutableSet;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Set;
import java.util.function.Supplier;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.bd.util.DebugTrace;

/**
 * 增强日志处理
 *
 */
public class ExtLogFactory {

    public static Log getLog(Class<?> clazz) {
        return getLog(clazz, "");
    }

    public static Log getLog(Class<?> clazz, String logPrefix) {
        // By default, info output follows DebugTrace::enable, which is read on each info call, not
        // once when the logger is made.
        return getLog(clazz, logPrefix, DebugTrace::enable);
    }

    public static Log getLog(Class<?> clazz, String logPrefix, Supplier<Boolean> whenInfo) {
        Log logger = LogFactory.getLog(clazz);
        // The proxy is defined in the calling thread's context class loader and implements only
        // Log.
        return (Log) Proxy.newProxyInstance(Thread.currentThread().getContextClassLoader(),
                new Class[]{Log.class},
                new ExtLogFactory.ExtLogProxy(logger, logPrefix, whenInfo));
    }

    private static class ExtLogProxy implements InvocationHandler {
        private static final String METHOD_INFO = "info";

        private static final String METHOD_WARN = "warn";

        private static final String METHOD_ERROR = "error";

        private static final Set<String> PROXY_METHODS = ImmutableSet.of(METHOD_INFO, METHOD_WARN, METHOD_ERROR);

        private final Log target;
        private final String logPrefix;
        private final Supplier<Boolean> whenInfo;

        public ExtLogProxy(Log target, String logPrefix, Supplier<Boolean> whenInfo) {
            this.target = target;
            this.logPrefix = logPrefix;
            this.whenInfo = whenInfo;
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            String methodName = method.getName();
            // Methods not named info, warn or error, such as debug or isErrorEnabled, go straight
            // to the target with their arguments untouched.
            if (!PROXY_METHODS.contains(methodName)) {
                return method.invoke(target, args);
            }
            // Methods are matched by name, so this applies to every info overload.
            if (METHOD_INFO.equals(methodName) && !whenInfo.get()) {
                return null;
            }
            // Rewrites the first argument in place. With prefix "[imp] ", warn("start") logs
            // "[imp] start", while a non-String first argument passes through unchanged.
            args[0] = prefixMsg(args[0]);

            return method.invoke(target, args);
        }

        private Object prefixMsg(Object msg) {
            if (msg instanceof String) {
                return logPrefix + msg;
            }
            return msg;
        }
    }
}
