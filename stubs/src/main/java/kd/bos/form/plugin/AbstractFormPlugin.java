// Stand-in for the host platform's AbstractFormPlugin.
package kd.bos.form.plugin;

public class AbstractFormPlugin {
}
