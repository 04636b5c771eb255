// Stand-in for the host platform: resource strings are the given text, formatted with args when given.
package kd.bos.dataentity.resource;

import java.util.IllegalFormatException;

/**
 * Key, project and sub-system are ignored here and the given text is returned, unlike the
 * platform, which looks the text up by them.
 */
public class ResManager {

    public static String loadKDString(String text, String key, String project, Object... args) {
        return format(text, args);
    }

    public static String loadKDString(String text, String key, SubSystemType systemType) {
        return text;
    }

    public static String format(String text, Object... args) {
        if (text == null || args == null || args.length == 0) {
            return text;
        }
        try {
            return String.format(text, args);
        } catch (IllegalFormatException e) {
            return text;
        }
    }
}
