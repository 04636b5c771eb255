// Stand-in for the host platform's FormatTypes.
package kd.bos.entity.format;

public class FormatTypes {
}
