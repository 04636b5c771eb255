// Stand-in for the host platform's FilterInfo.
package kd.bos.ext.fi.gl.flexplugin;

public class FilterInfo {
}
