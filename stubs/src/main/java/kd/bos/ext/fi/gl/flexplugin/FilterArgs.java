// Stand-in for the host platform's FilterArgs.
package kd.bos.ext.fi.gl.flexplugin;

public class FilterArgs {
}
