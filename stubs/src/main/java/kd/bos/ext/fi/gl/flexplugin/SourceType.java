// Stand-in for the host platform's SourceType.
package kd.bos.ext.fi.gl.flexplugin;

public class SourceType {
}
