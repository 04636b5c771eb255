// Stand-in for the host platform's FormatFactory.
package kd.bos.entity.format;

public class FormatFactory {
}
