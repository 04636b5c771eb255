// Stand-in for the host platform's AbstractListPlugin.
package kd.bos.list.plugin;

public class AbstractListPlugin {
}
