// Stand-in for the host platform's TreeView.
package kd.bos.form.control;

public class TreeView {
}
