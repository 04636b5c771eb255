// Stand-in for the host platform's AbstractCustomFlexFilter.
package kd.bos.ext.fi.gl.flexplugin;

public class AbstractCustomFlexFilter {
}
