/*
 * Builds a module identifier by joining cloud, app and module with hyphens, so ("a","b","c") gives
 * "a-b-c".
 */
package kd.fi.bd.util;

/**
 * 模块唯一标识 (云+应用+模块)
 */
public class Module {
    public static String of(String cloud, String app, String module) {
        return String.join("-", new String[]{cloud, app, module});
    }
}
