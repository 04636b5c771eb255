/*
 * Rewrites the first sheet of an exported account workbook so that each record takes one row,
 * turning the entry cells spread over its sub-rows into repeated column blocks to the right.
 * entryRowToColumn runs the steps in a fixed order: copy the title rows, classify the entry
 * columns from title row 2, read the data rows into per-record groups held by two EntryCellList
 * objects, lay those groups out as blocks with repeated titles, then rebuild widths and data
 * validations over the new layout. Assist-entry blocks always come before current-entry blocks.
 * The result overwrites the input file.
 */
package kd.fi.bd.formplugin.account.expt;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NavigableSet;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.dataentity.Tuple;
import kd.fi.bd.accountimport.AccountImportConfig;
import kd.fi.bd.accountimport.AccountImportHelper;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.ClientAnchor;
import org.apache.poi.ss.usermodel.Comment;
import org.apache.poi.ss.usermodel.DataValidation;
import org.apache.poi.ss.usermodel.DataValidationHelper;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.ss.util.CellRangeAddressList;
import org.apache.poi.xssf.usermodel.XSSFDataValidation;
import org.apache.poi.xssf.usermodel.XSSFDataValidationConstraint;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * 导出的创建科目 -> 分录行转列
 *
 */
public class ExportToColumnHelper {


    /**
     * Name of the work sheet; deleteOriSheet finds it by this name to move it to the front.
     */
    private static final String NEW_SHEET_NAME = "new";

    /**
     * Reads the file, reshapes it in memory and writes it back. The intermediate values are column
     * indexes or block counts that the later steps must agree on.
     */
    public void entryRowToColumn(File file) {
        try (FileInputStream in = getFileInputStream(file)) {
            Workbook wb = getWorkbook(in);
            Sheet sheet1 = wb.getSheetAt(0);
            // create new sheet.
            Sheet sheet2 = wb.createSheet(NEW_SHEET_NAME);
            // copy the title rows.
            copyFirstTwoRows(wb, sheet1, sheet2);
            // range of the columns of the entries.
            TreeMap<Integer, Tuple<Cell, Cell>> currColumnIdxes = new TreeMap<>();
            TreeMap<Integer, Tuple<Cell, Cell>> assistColumnIdxes = new TreeMap<>();
            // item1: number column index, item2: count of the common columns
            Tuple<Integer, Integer> tuple = copyTitleRows(wb, sheet1, sheet2, currColumnIdxes, assistColumnIdxes);
            // last column of the common(没有分录的数据)
            int maxCommonColumnIdx = tuple.item2;
            //number column idx
            int numberColIdx = tuple.item1;
            // start to read the data rows.
            EntryCellList currEntryCells = new EntryCellList();
            EntryCellList assistEntryCells = new EntryCellList();
            Tuple<Integer, Integer> entrySizes = readAndCopyDataRows(wb, sheet1, sheet2, currEntryCells, assistEntryCells, currColumnIdxes,
                    assistColumnIdxes, maxCommonColumnIdx, numberColIdx);
            // The floors keep title and validation slots even when the data is sparse: at least
            // one current-entry block and three assist-entry blocks are laid out, left blank where
            // no record fills them.
            int maxCurrEntrySize = Math.max(entrySizes.item1, 1);
            int maxAssistEntrySize = Math.max(entrySizes.item2, 3);
            // Assist blocks start right after the common columns and current blocks follow all of
            // them. For example, 10 common columns, 2 assist columns and 3 assist blocks put the
            // first current column at 10 + 2 * 3 = 16.
            int currColumnStart = maxCommonColumnIdx + assistColumnIdxes.size() * maxAssistEntrySize;
            int maxColumnIdx = maxCommonColumnIdx;
            // append the assist and curr entries columns.
            appendEntryColumns(wb, sheet2, assistEntryCells, currEntryCells, maxCommonColumnIdx, currColumnStart);
            // copy the assist and curr entry column titles.
            maxColumnIdx = setEntryTitleRows(wb, sheet2, maxColumnIdx, assistColumnIdxes, maxAssistEntrySize);
            maxColumnIdx = setEntryTitleRows(wb, sheet2, maxColumnIdx, currColumnIdxes, maxCurrEntrySize);
            // set the column style.
            setColumnStyle(sheet1, sheet2, maxColumnIdx);
            // copy the validation.
            setColumnValidation(sheet1, sheet2, maxCommonColumnIdx, maxColumnIdx,
                maxCurrEntrySize, maxAssistEntrySize, currColumnIdxes.navigableKeySet(), assistColumnIdxes.navigableKeySet());
            deleteOriSheet(wb);
            // save back to the file
            saveFile(wb, file);
        } catch (Throwable e) {
            // Every failure, including the row-limit business exception from EntryCellList, is
            // rethrown wrapped in an IllegalStateException.
            throw new IllegalStateException("export error.", e);
        }
    }


    /**
     * Rebuilds the validations column by column on the new sheet. allValidations mirrors the entry
     * layout: maxAssistEntrySize copies of the assist list, then maxCurrEntrySize copies of the
     * current list. Index i - maxCommonColumnIdx therefore picks the rule for target column i,
     * while common target columns look up the source column with the same index.
     */
    private void setColumnValidation(Sheet sheet1, Sheet sheet2, int maxCommonColumnIdx, int maxColumnIdx, int maxCurrEntrySize,
                                     int maxAssistEntrySize, NavigableSet<Integer> currIdxItr, NavigableSet<Integer> assistIdxItr) {

        List<DataValidation> currValidations = new ArrayList<>(8);
        List<DataValidation> assistValidations = new ArrayList<>(32);
        // The keys come from TreeMap key sets in ascending order, matching the order in which
        // setEntryTitleRows writes titles. A column without a rule adds null, which keeps
        // positions aligned and is later skipped by copyValidation.
        for (Integer idx : assistIdxItr) {
            assistValidations.add(getDataValidationForColumn(sheet1, idx));
        }
        for (Integer idx : currIdxItr) {
            currValidations.add(getDataValidationForColumn(sheet1, idx));
        }
        List<DataValidation> allValidations = new ArrayList<>(32);

        for (int i = 0; i < maxCurrEntrySize + maxAssistEntrySize; i++) {
            if (i < maxAssistEntrySize) {
                allValidations.addAll(assistValidations);
            } else {
                allValidations.addAll(currValidations);
            }
        }
        for (int i = 0; i < maxColumnIdx; i++) {
            DataValidation dataValidation = (i < maxCommonColumnIdx ? getDataValidationForColumn(sheet1, i) : allValidations.get(i - maxCommonColumnIdx));
            copyValidation(sheet2, dataValidation, i);
        }
    }

    private void copyValidation(Sheet sheet2, DataValidation sourceValidation, int sourceColumnIndex) {
        if (sourceValidation != null) {
            DataValidation targetValidation = copyDataValidation(sourceValidation, sourceColumnIndex, sheet2);
            sheet2.addValidationData(targetValidation);
        }
    }

    /**
     * Returns the first validation holding a range that covers exactly this one column. Rules
     * spanning several columns never match, and null means none was found.
     */
    private static DataValidation getDataValidationForColumn(Sheet sheet, int columnIndex) {
        for (DataValidation validation : sheet.getDataValidations()) {
            CellRangeAddressList regions = validation.getRegions();
            for (int i = 0; i < regions.countRanges(); i++) {
                CellRangeAddress range = regions.getCellRangeAddress(i);
                if (range.getFirstColumn() == columnIndex && range.getLastColumn() == columnIndex) {
                    return validation;
                }
            }
        }
        return null;
    }

    /**
     * Builds a rule with the same constraint object and message boxes. Its ranges keep the source
     * row spans but move to the target column, and the casts require an XSSF (xlsx) sheet.
     */
    private static DataValidation copyDataValidation(DataValidation sourceValidation, int targetColumnIndex, Sheet sheet) {
        DataValidationHelper validationHelper = sheet.getDataValidationHelper();
        XSSFDataValidationConstraint constraint = (XSSFDataValidationConstraint) sourceValidation.getValidationConstraint();
        CellRangeAddressList targetRegions = new CellRangeAddressList();
        CellRangeAddressList sourceRegions = sourceValidation.getRegions();
        for (int i = 0; i < sourceRegions.countRanges(); i++) {
            CellRangeAddress sourceRange = sourceRegions.getCellRangeAddress(i);
            CellRangeAddress targetRange = new CellRangeAddress(sourceRange.getFirstRow(), sourceRange.getLastRow(), targetColumnIndex,
                    targetColumnIndex);
            targetRegions.addCellRangeAddress(targetRange);
        }
        XSSFDataValidation targetValidation = (XSSFDataValidation) validationHelper.createValidation(constraint, targetRegions);
        targetValidation.createErrorBox(sourceValidation.getErrorBoxTitle(), sourceValidation.getErrorBoxText());
        targetValidation.createPromptBox(sourceValidation.getPromptBoxTitle(), sourceValidation.getPromptBoxText());
        targetValidation.setShowErrorBox(sourceValidation.getShowErrorBox());
        targetValidation.setShowPromptBox(sourceValidation.getShowPromptBox());
        return targetValidation;
    }


    /**
     * Walks the source data rows once. A row with a number cell becomes the next row of the new
     * sheet, gets its common cells copied and opens a fresh group; other rows add only entry cells
     * to the open group. Each group is flushed to the EntryCellList pair when the next record
     * begins and once at the end, so both lists hold one item per record, in record order. Returns
     * the largest current and assist entry counts seen in any one record.
     */
    private Tuple<Integer, Integer> readAndCopyDataRows(Workbook wb, Sheet sheet1, Sheet sheet2, EntryCellList currEntryCells, EntryCellList assistEntryCells,
                                                        Map<Integer, Tuple<Cell, Cell>> currColumnIdxes, Map<Integer, Tuple<Cell, Cell>> assistColumnIdxes,
                                                        int maxCommonColumnIdx, int numberColIdx) {

        Set<Integer> entryColumnIdxes = new HashSet<>(currColumnIdxes.keySet());

        entryColumnIdxes.addAll(assistColumnIdxes.keySet());
        List<Cell> currCells = new ArrayList<>(4);
        List<Cell> assistCells = new ArrayList<>(8);
        int maxCurrEntrySize = 0;
        int maxAssistEntrySize = 0;
        Row preEntityRow = null;
        // cursor[0] counts the source rows read. cursor[1] is the next target row: it reaches 4
        // after the title rows and advances once per record, so record k lands on target row 4 +
        // k, as appendEntryColumns expects.
        int[] cursor = {0, 0};

        for (Row oldRow : sheet1) {
            if (cursor[0] < 4) {  // skip the four title rows.
                cursor[0]++;
                cursor[1]++;
                continue;
            }
            // a row with a number starts a new record, others only hold entry cells.
            if (oldRow.getCell(numberColIdx) != null) {
                Row newRow = createAndCopyRow(oldRow, wb, sheet2, cursor[1]);
                // copyRow inside createAndCopyRow overwrites the row number with the source row's,
                // so the target index is set again here.
                newRow.setRowNum(cursor[1]);
                // save the old entry info
                if (preEntityRow != null) {
                    // Entries per record are the collected cells divided by the entry column
                    // count; for example, 6 assist cells over 3 assist columns count as 2 entries.
                    maxCurrEntrySize = Math.max(maxCurrEntrySize, currCells.size() / currColumnIdxes.size());
                    maxAssistEntrySize = Math.max(maxAssistEntrySize, assistCells.size() / assistColumnIdxes.size());
                    assistEntryCells.addCells(assistCells);
                    currEntryCells.addCells(currCells);
                    assistCells.clear();
                    currCells.clear();
                }
                // The scan bound is the common column count plus both entry column counts, the
                // width of the title row 2 layout.
                int maxIdx = maxCommonColumnIdx + currColumnIdxes.size() + assistColumnIdxes.size();
                // The target index j only advances past common columns, so a common cell lands
                // under its compacted title in the new sheet.
                for (int i = 0, j = 0; i <= maxIdx; i++) {
                    Cell cell = oldRow.getCell(i);
                    if (cell != null) {
                        int columnIndex = cell.getColumnIndex();
                        if (entryColumnIdxes.contains(columnIndex)) {
                            addEntryCell(cell, currColumnIdxes, assistColumnIdxes, currCells, assistCells);
                        } else {
                            createAndCopyCell(wb, cell, newRow, j);
                        }
                    }
                    if (!entryColumnIdxes.contains(i)) {
                        j++;
                    }
                }
                preEntityRow = newRow;
                cursor[1]++;
            } else {
                // Continuation rows carry no common data. cellIterator visits only existing cells,
                // and addEntryCell drops any cell outside the entry columns.
                oldRow.cellIterator().forEachRemaining(cell -> addEntryCell(cell, currColumnIdxes, assistColumnIdxes, currCells, assistCells));
            }
            cursor[0]++;
        }
        // Flushes the last record, which no following number row closes.
        if (preEntityRow != null) {
            maxCurrEntrySize = Math.max(maxCurrEntrySize, currCells.size() / currColumnIdxes.size());
            maxAssistEntrySize = Math.max(maxAssistEntrySize, assistCells.size() / assistColumnIdxes.size());
            assistEntryCells.addCells(assistCells);
            currEntryCells.addCells(currCells);
        }
        return new Tuple<>(maxCurrEntrySize, maxAssistEntrySize);
    }

    private Workbook getWorkbook(FileInputStream in) throws IOException {
        return new XSSFWorkbook(in);
    }

    /**
     * Runs only when the config flag is set. The source sheet is removed, the rebuilt sheet is
     * moved to the front under the source's name, and whichever sheet then sits at index 1 is
     * hidden.
     */
    private void deleteOriSheet(Workbook wb) {
        if (AccountImportConfig.EXPORT_DELETE_ORI_SHEET.getBoolean()) {
            String sheetName = wb.getSheetAt(0).getSheetName();
            wb.removeSheetAt(0);
            wb.setSheetOrder(NEW_SHEET_NAME, 0);
            wb.setSheetName(0, sheetName);
            wb.setSheetHidden(1, true);
            wb.setActiveSheet(0);
        }
    }

    /**
     * Places the two entry tag cells from source row 0 above the first column of each block. Then,
     * for record i, it writes the flattened assist and current cells into target row 4 + i,
     * starting at each block's first column.
     */
    private void appendEntryColumns(Workbook wb, Sheet sheet2, EntryCellList assistEntryCells, EntryCellList currEntryCells, int assistColumnStart, int currColumnStart) {

        // Sheet 0 is still the source here because the new sheet was appended after it; the tag
        // cells are the second and third existing cells of row 0.
        Iterator<Cell> firstRowItr = wb.getSheetAt(0).getRow(0).cellIterator();
        firstRowItr.next(); // skip the first cell
        Row newRow = sheet2.getRow(0);
        Cell entryTagCell1 = firstRowItr.next();
        Cell entryTagCell2 = firstRowItr.next();
        // The tag containing checkitementry marks the assist block; the other tag goes to the
        // current block.
        if (entryTagCell1.getStringCellValue().contains("checkitementry")) {
            createAndCopyCell(wb, entryTagCell1, newRow, assistColumnStart);
            createAndCopyCell(wb, entryTagCell2, newRow, currColumnStart);
        } else {
            createAndCopyCell(wb, entryTagCell1, newRow, currColumnStart);
            createAndCopyCell(wb, entryTagCell2, newRow, assistColumnStart);
        }
        for (int i = 0; i < assistEntryCells.getEntryCells().size(); i++) {
            Row row = sheet2.getRow(4 + i);
            setEntryRows(wb, row, assistEntryCells.getEntryCells().get(i), assistColumnStart);
            setEntryRows(wb, row, currEntryCells.getEntryCells().get(i), currColumnStart);
        }
    }

    private FileInputStream getFileInputStream(File file) throws FileNotFoundException {
        return new FileInputStream(file);
    }

    private void saveFile(Workbook wb, File file) throws IOException {
        // Writes over the same file that was read.
        FileOutputStream out = new FileOutputStream(file);
        wb.write(out);
        wb.close();
        out.close();
    }

    /**
     * The bound passed in is the full column count. Column 0 gets a fixed width of 12800 in POI's
     * 1/256-character units, which is 50 characters, and every other column is autosized to its
     * content.
     */
    private void setColumnStyle(Sheet sheet1, Sheet sheet2, int maxCommonColumnIdx) {
        for (int j = 0; j < maxCommonColumnIdx; j++) {
            // set the column width.
            if (j == 0) {
                sheet2.setColumnWidth(0, 12800);
            } else {
                sheet2.autoSizeColumn(j);
            }
        }
    }

    /**
     * Writes the number and name title cells of each entry column into target rows 2 and 3,
     * repeated once per entry slot. For example, 2 columns and 3 slots starting at 10 fill columns
     * 10 to 15 and return 16. It serves both the assist and current maps despite the parameter
     * names.
     */
    private int setEntryTitleRows(Workbook wb, Sheet sheet2, int maxCommonColumnIdx, Map<Integer, Tuple<Cell, Cell>> assistColumnIdxes, int maxAssistEntrySize) {
        Row numRow = sheet2.getRow(2);
        Row nameRow = sheet2.getRow(3);
        AtomicInteger columnIdx = new AtomicInteger(maxCommonColumnIdx);
        for (int k = 0; k < maxAssistEntrySize; k++) {
            assistColumnIdxes.forEach((x, numAndName) -> {
                createAndCopyCell(wb, numAndName.item1, numRow, columnIdx.get());
                createAndCopyCell(wb, numAndName.item2, nameRow, columnIdx.getAndIncrement());
            });
        }
        return columnIdx.get();
    }

    /**
     * Routes a cell to the current or assist list by its source column and ignores every other
     * column. Cells are appended in visiting order, row by row and left to right, so each run of N
     * cells forms one entry. That order matches the ascending title order only when every entry
     * row has a cell in each entry column.
     */
    private void addEntryCell(Cell cell, Map<Integer, Tuple<Cell, Cell>> currColumnIdxes, Map<Integer, Tuple<Cell, Cell>> assistColumnIdxes, List<Cell> currCells,
                              List<Cell> assistCells) {
        int columnIndex = cell.getColumnIndex();
        if (currColumnIdxes.containsKey(columnIndex)) {
            currCells.add(cell);
        } else if (assistColumnIdxes.containsKey(columnIndex)) {
            assistCells.add(cell);
        }
    }

    /**
     * Copies one record's flattened cells side by side from columnStartIdx, then empties the
     * stored list it read from.
     */
    private void setEntryRows(Workbook wb, Row preEntityRow, List<Cell> assistCells, int columnStartIdx) {
        for (int j = 0; j < assistCells.size(); j++) {
            createAndCopyCell(wb, assistCells.get(j), preEntityRow, columnStartIdx + j);
        }
        assistCells.clear();
    }

    /**
     * Classifies the source title columns by the key in row 2. Current and assist entry keys are
     * recorded with their number and name title cells, keyed by source column; every other column
     * is copied to the next compacted position in target rows 2 and 3. Returns the column holding
     * number (0 if there is none) and the count of common columns.
     */
    private Tuple<Integer, Integer> copyTitleRows(Workbook wb, Sheet sheet1, Sheet sheet2, Map<Integer, Tuple<Cell, Cell>> currColumnIdxes,
                                                  Map<Integer, Tuple<Cell, Cell>> assistColumnIdxes) {
        Set<String> currEntryKeys = AccountImportHelper.getCurrEntryKeys();
        Set<String> assistEntryKeys = AccountImportHelper.getAssistEntryKeys();
        Row newNumRow = sheet2.createRow(2);
        Row newNameRow = sheet2.createRow(3);
        Row numRow = sheet1.getRow(2);
        Row nameRow = sheet1.getRow(3);
        newNumRow.setRowStyle(wb.createCellStyle());
        newNameRow.setRowStyle(wb.createCellStyle());
        copyRow(numRow, newNumRow);
        copyRow(nameRow, newNameRow);
        // Overrides the 25-point height set by copyRow.
        newNumRow.setHeightInPoints((float) 15);
        newNameRow.setHeightInPoints((float) 15);
        AtomicInteger j = new AtomicInteger();
        int[] numberColIdx = new int[1];
        numRow.cellIterator().forEachRemaining(cell -> {
            String cellVal = cell.getStringCellValue();
            int columnIndex = cell.getColumnIndex();
            if ("number".equals(cellVal)) {
                numberColIdx[0] = columnIndex;
            }
            if (currEntryKeys.contains(cellVal)) {
                currColumnIdxes.put(columnIndex, new Tuple<>(cell, nameRow.getCell(columnIndex)));
            } else if (assistEntryKeys.contains(cellVal)) {
                assistColumnIdxes.put(columnIndex, new Tuple<>(cell, nameRow.getCell(columnIndex)));
            } else {
                createAndCopyCell(wb, cell, newNumRow, j.get());
                createAndCopyCell(wb, nameRow.getCell(columnIndex), newNameRow, j.getAndIncrement());
            }
        });
        return new Tuple<>(numberColIdx[0], j.get());
    }


    /**
     * Copies the heights and styles of rows 0 and 1 but only their first cells; row 1 is then made
     * 120 points tall.
     */
    private void copyFirstTwoRows(Workbook wb, Sheet sheet1, Sheet sheet2) {
        Row oldRow1 = sheet1.getRow(0);
        Row oldRow2 = sheet1.getRow(1);
        Row newRow1 = sheet2.createRow(0);
        Row newRow2 = sheet2.createRow(1);
        newRow1.setRowStyle(wb.createCellStyle());
        newRow2.setRowStyle(wb.createCellStyle());
        copyRow(oldRow1, newRow1);
        copyRow(oldRow2, newRow2);
        newRow2.setHeightInPoints((float) 120);
        createAndCopyCell(wb, oldRow1.getCell(0), newRow1, 0);
        createAndCopyCell(wb, oldRow2.getCell(0), newRow2, 0);
    }

    private void createAndCopyCell(Workbook wb, Cell from, Row row, int copyIdx) {
        Cell cell = row.createCell(copyIdx);
        copyCell(wb, from, cell);
    }

    /**
     * A null source leaves the already created target cell blank. The value is read with
     * getStringCellValue, so source cells must hold text or be blank, because POI throws for
     * numeric cells.
     */
    private void copyCell(Workbook wb, Cell from, Cell to) {
        if (from == null) {
            return;
        }
        // copy the style of the title rows
        if (from.getRow().getRowNum() < 5 && from.getCellStyle() != null) {
            // Only source cells in rows with index below 5 get a freshly cloned style, and each
            // call adds one more style to the workbook.
            CellStyle cellStyle = wb.createCellStyle();
            cellStyle.cloneStyleFrom(from.getCellStyle());
            to.setCellStyle(cellStyle);
        }
        to.setCellValue(from.getStringCellValue());
        if (from.getCellComment() != null) {
            copyComment(wb, from, to);
        }
    }

    /**
     * Recreates the comment text on the target cell, anchored over a box two columns wide and two
     * rows tall starting at that cell. The source comment's author is not copied.
     */
    private void copyComment(Workbook wb, Cell from, Cell to) {
        ClientAnchor anchor = wb.getCreationHelper().createClientAnchor();
        Comment oldCellComment = from.getCellComment();
        int columnIndex = to.getColumnIndex();
        int rowIndex = to.getRow().getRowNum();
        anchor.setCol1(columnIndex);
        anchor.setRow1(rowIndex);
        anchor.setCol2(columnIndex + 2);
        anchor.setRow2(rowIndex + 2);
        Comment cellComment = to.getSheet().createDrawingPatriarch().createCellComment(anchor);
        cellComment.setAddress(rowIndex, columnIndex);
        cellComment.setString(oldCellComment.getString());
        to.setCellComment(cellComment);
    }

    private Row createAndCopyRow(Row oldRow, Workbook wb, Sheet sheet2, int createAt) {
        Row newRow = sheet2.createRow(createAt);
        newRow.setRowStyle(wb.createCellStyle());
        copyRow(oldRow, newRow);
        return newRow;
    }

    /**
     * Copies the height, the row number and, when both rows have one, the row style. The height is
     * then fixed at 25 points, so the copied height does not last and callers that need another
     * height set it afterwards.
     */
    private void copyRow(Row from, Row to) {
        to.setHeight(from.getHeight());
        to.setRowNum(from.getRowNum());
        if (to.getRowStyle() != null && from.getRowStyle() != null) {
            to.getRowStyle().cloneStyleFrom(from.getRowStyle());
        }
        to.setHeightInPoints(25);
    }
}
