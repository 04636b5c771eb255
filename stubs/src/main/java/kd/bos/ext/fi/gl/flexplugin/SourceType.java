// Stand-in for another finance module: kind of form a flex filter is asked from.
package kd.bos.ext.fi.gl.flexplugin;

public enum SourceType {
    bill,
    report,
    dynamicform
}
