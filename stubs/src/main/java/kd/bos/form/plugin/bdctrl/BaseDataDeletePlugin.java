// Stand-in for the host platform's BaseDataDeletePlugin.
package kd.bos.form.plugin.bdctrl;

public class BaseDataDeletePlugin {
}
