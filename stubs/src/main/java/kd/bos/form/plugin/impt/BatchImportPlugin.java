// Stand-in for the host platform's BatchImportPlugin.
package kd.bos.form.plugin.impt;

public class BatchImportPlugin {
}
