// Stand-in for the host platform's ProgresssListener.
package kd.bos.form.control.events;

public interface ProgresssListener {
}
