// Stand-in for the host platform's DeleteEntry.
package kd.bos.form.operate.formop;

public class DeleteEntry {
}
