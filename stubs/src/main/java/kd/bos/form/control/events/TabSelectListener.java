// Stand-in for the host platform: listens to tab selection.
package kd.bos.form.control.events;

public interface TabSelectListener {

    default void tabSelected(TabSelectEvent e) {
    }
}
