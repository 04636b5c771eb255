// Stand-in for the host platform's AbstractConvertPlugIn.
package kd.bos.entity.botp.plugin;

public class AbstractConvertPlugIn {
}
