// Stand-in for the host platform's FormatObject.
package kd.bos.entity.format;

public class FormatObject {
}
