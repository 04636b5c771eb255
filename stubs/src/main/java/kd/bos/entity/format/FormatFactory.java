// Stand-in for the host platform: the formatter of a format type.
package kd.bos.entity.format;

public class FormatFactory {

    public static Formatter get(FormatTypes type) {
        return new Formatter(type);
    }
}
