// Stand-in for the host platform: the grid of an entry; keeps the selected rows.
package kd.bos.form.control;

import kd.bos.form.container.Container;
import kd.bos.form.control.events.RowClickEventListener;

public class EntryGrid extends Container {

    private int[] selectRows = new int[0];

    public EntryGrid() {
    }

    public EntryGrid(String key) {
        super(key);
    }

    /** Row clicks are delivered by the host calling the plug-in; listeners are not kept here. */
    public void addRowClickListener(RowClickEventListener listener) {
    }

    public int[] getSelectRows() {
        return selectRows;
    }

    public void selectRows(int... rows) {
        this.selectRows = rows == null ? new int[0] : rows;
    }

    /** The focused cell is display-only; not kept here. */
    public void focusCell(int row, String fieldKey) {
    }
}
