// Stand-in for the host platform: hands out console loggers.
package kd.bos.logging;

public class LogFactory {

    public static Log getLog(Class<?> clazz) {
        return new Log(clazz.getName());
    }

    public static Log getLog(String name) {
        return new Log(name);
    }
}
