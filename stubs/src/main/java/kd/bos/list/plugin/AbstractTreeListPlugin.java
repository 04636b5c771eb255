// Stand-in for the host platform's AbstractTreeListPlugin.
package kd.bos.list.plugin;

public class AbstractTreeListPlugin {
}
