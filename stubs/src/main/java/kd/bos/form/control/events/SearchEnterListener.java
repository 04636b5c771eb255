// Stand-in for the host platform: listens to search box entries.
package kd.bos.form.control.events;

public interface SearchEnterListener {

    default void search(SearchEnterEvent e) {
    }
}
