// Stand-in for another finance module: base of plug-ins that give a custom flex (F7) filter.
package kd.bos.ext.fi.gl.flexplugin;

public abstract class AbstractCustomFlexFilter {

    public abstract FilterInfo getCustomFilter(FilterArgs args);
}
