// Stand-in for the host platform's SearchEnterEvent.
package kd.bos.form.control.events;

public class SearchEnterEvent {
}
