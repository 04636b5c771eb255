// Stand-in for the host platform's EntryAp.
package kd.bos.metadata.form.control;

public class EntryAp {
}
