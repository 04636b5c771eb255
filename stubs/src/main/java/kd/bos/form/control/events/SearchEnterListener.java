// Stand-in for the host platform's SearchEnterListener.
package kd.bos.form.control.events;

public interface SearchEnterListener {
}
