// Stand-in for the host platform's TreeNodeCheckListener.
package kd.bos.form.control.events;

public interface TreeNodeCheckListener {
}
