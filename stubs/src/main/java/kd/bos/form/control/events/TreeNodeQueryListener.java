// Stand-in for the host platform's TreeNodeQueryListener.
package kd.bos.form.control.events;

public interface TreeNodeQueryListener {
}
