/*
 * Keeps, for each exported record, its own copy of the entry cells gathered for it, and refuses to
 * grow past a configured row limit.
 */
package kd.fi.bd.formplugin.account.expt;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.fi.bd.accountimport.AccountImportConfig;
import kd.fi.bd.util.FibdApp;

import org.apache.poi.ss.usermodel.Cell;

public class EntryCellList {
    private final List<List<Cell>> entryCells = new ArrayList<>(128);

    public List<List<Cell>> getEntryCells() {
        return entryCells;
    }

    public void addCells(List<Cell> cellList) {
        // The limit is checked against the records already stored, before adding. Going over it
        // raises a business exception with a localized message asking for a batched export.
        if (entryCells.size() > AccountImportConfig.EXPORT_MAX_SIZE_BY_COLUMN.getInt()) {
            throw new KDBizException(ResManager.loadKDString("数据行数超出限制，请分批次导出。", "EntryCellList_0", FibdApp.instance.formpluginModule()));
        }
        // A copy is stored so the caller can clear and reuse its working list for the next record.
        entryCells.add(new ArrayList<>(cellList));

    }
}
