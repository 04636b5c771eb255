// Stand-in for the host platform's NewEntry.
package kd.bos.form.operate.formop;

public class NewEntry {
}
