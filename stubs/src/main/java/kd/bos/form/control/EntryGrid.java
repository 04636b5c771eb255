// Stand-in for the host platform's EntryGrid.
package kd.bos.form.control;

public class EntryGrid {
}
