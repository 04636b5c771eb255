// Stand-in for the host platform: the grid of an entry; keeps selected rows, focused cell and row click listeners.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.container.Container;
import kd.bos.form.control.events.RowClickEventListener;

public class EntryGrid extends Container {

    private final List<RowClickEventListener> rowClickListeners = new ArrayList<>();
    private int[] selectRows = new int[0];
    private int focusRow = -1;
    private String focusField;

    public EntryGrid() {
    }

    public EntryGrid(String key) {
        super(key);
    }

    public void addRowClickListener(RowClickEventListener listener) {
        rowClickListeners.add(listener);
    }

    public List<RowClickEventListener> getRowClickListeners() {
        return rowClickListeners;
    }

    public int[] getSelectRows() {
        return selectRows;
    }

    public void selectRows(int... rows) {
        this.selectRows = rows == null ? new int[0] : rows;
    }

    public void focusCell(int row, String fieldKey) {
        this.focusRow = row;
        this.focusField = fieldKey;
    }

    public int getFocusRow() {
        return focusRow;
    }

    public String getFocusField() {
        return focusField;
    }
}
