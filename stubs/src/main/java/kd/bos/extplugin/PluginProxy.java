// Stand-in for the host platform's PluginProxy.
package kd.bos.extplugin;

public class PluginProxy<T> {
}
