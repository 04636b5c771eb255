// Stand-in for the host platform: hands out console loggers.
package kd.bos.logging;

public class LogFactory {

    public static Log getLog(Class<?> clazz) {
        return new ConsoleLog(clazz.getName());
    }

    public static Log getLog(String name) {
        return new ConsoleLog(name);
    }

    /** Writes to the console; "{}" placeholders take the args, a trailing Throwable prints its stack trace. */
    private static final class ConsoleLog implements Log {

        private final String name;

        ConsoleLog(String name) {
            this.name = name;
        }

        /**
         * Every level is always reported as enabled in this stub, while the platform's logger
         * answers from its logging configuration, so code guarded by isDebugEnabled always runs
         * here.
         */
        public boolean isDebugEnabled() {
            return true;
        }

        public boolean isInfoEnabled() {
            return true;
        }

        public boolean isErrorEnabled() {
            return true;
        }

        public void debug(String message, Object... args) {
            write("DEBUG", message, args);
        }

        public void info(String message, Object... args) {
            write("INFO", message, args);
        }

        public void warn(String message, Object... args) {
            write("WARN", message, args);
        }

        public void error(String message, Object... args) {
            write("ERROR", message, args);
        }

        public void error(Throwable e) {
            write("ERROR", String.valueOf(e), new Object[] {e});
        }

        private void write(String level, String message, Object[] args) {
            StringBuilder sb = new StringBuilder(String.valueOf(message));
            Throwable error = null;
            if (args != null) {
                for (Object arg : args) {
                    int at = sb.indexOf("{}");
                    if (at >= 0) {
                        sb.replace(at, at + 2, String.valueOf(arg));
                    } else if (arg instanceof Throwable) {
                        error = (Throwable) arg;
                    } else {
                        sb.append(' ').append(arg);
                    }
                }
            }
            synchronized (System.out) {
                // Output goes to standard output in this stub, whereas the platform's logger
                // writes through its configured logging backend.
                System.out.println("[" + level + "] " + name + " - " + sb);
                if (error != null) {
                    error.printStackTrace(System.out);
                }
            }
        }
    }
}
