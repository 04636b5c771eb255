// Stand-in for the host platform: listens to row clicks on entry grids.
package kd.bos.form.control.events;

public interface RowClickEventListener {

    default void entryRowClick(RowClickEvent evt) {
    }
}
