/*
 * Builds a streaming Excel export of account repair results and produces its download file name.
 * fillDetailResultWorkbook first calls writeHeadLine, which creates the sheet named "sheet1" and
 * fills row 0 with a red wrapped explanation, row 1 with bold headers and one header comment. It
 * then writes one data row per result from row 2 down. The isRealRepair flag and repairType choose
 * both the header set in getHeaderInfo and the column layout of the data rows, so the two must be
 * changed together.
 */
package kd.fi.bd.accounthealth.util;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.ext.fi.util.StringUtils;
import kd.fi.bd.accounthealth.vo.AccountRepairResVO;
import kd.fi.bd.consts.BDCommonResource;
import kd.fi.bd.enums.AccountPropCategory;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.ClientAnchor;
import org.apache.poi.ss.usermodel.Comment;
import org.apache.poi.ss.usermodel.Drawing;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFClientAnchor;
import org.apache.poi.xssf.usermodel.XSSFRichTextString;

public class SXSSFWorkbookUtils {
    /**
     * 构建结果表格
     * @param dataList 待写入的数据
     * @return 工作簿
     */
    public static SXSSFWorkbook fillDetailResultWorkbook(List<AccountRepairResVO> dataList, boolean isRealRepair, String repairType){

        //使用流式写法创建 工作簿
        SXSSFWorkbook wb = new SXSSFWorkbook(50000);

        //临时文件压缩
        wb.setCompressTempFiles(true);
        //写入表头
        writeHeadLine(wb, isRealRepair, repairType);
        // Looking the sheet up by name only works because writeHeadLine has just created it under
        // exactly "sheet1"; renaming it in one place alone gives a null sheet here.
        Sheet sh = wb.getSheet("sheet1");

        //写入内容
        int rowIndex = 2;// 跳过前两行，一行写入说明，一行写入列名
        for(AccountRepairResVO accountRepairResVO : dataList){
            Row row = sh.createRow(rowIndex++);

            // 辅助核算
            if (!isRealRepair && repairType.equals(AccountPropCategory.ASST.getType())) {
                // Columns 0 to 3 line up with the create org, use org, account number and Qty
                // headers.
                Cell dcell0 = row.createCell(0);
                Cell dcell1 = row.createCell(1);
                Cell dcell2 = row.createCell(2);
                Cell dcell3 = row.createCell(3);
                // 具体数据写入
                dcell0.setCellValue(accountRepairResVO.getCreateOrgInfo());
                dcell1.setCellValue(accountRepairResVO.getUseOrgInfo());
                dcell2.setCellValue(accountRepairResVO.getAccNumber());
                dcell3.setCellValue(accountRepairResVO.getQty());

                String repairAccInfo = accountRepairResVO.getRepairAccInfo();
                if (!StringUtils.isBlank(repairAccInfo)) {
                    // 逗号分隔的修改信息从第5列起逐列写入
                    String[] repairInfos = repairAccInfo.split(",");
                    for (int i = 0; i < repairInfos.length; i++) {
                    }

                    // Worked example: "A,add,B,del" splits into four pieces written to columns 4
                    // to 7, filling two asstact type / modify type header pairs. A blank value
                    // leaves every column from 4 onward empty.
                    int cellIndex = 4;
                    for (String repairInfo : repairInfos) {
                        Cell cell = row.createCell(cellIndex++);
                        cell.setCellValue(repairInfo);
                    }
                }

            } else {
                // Real repair puts the result and description columns first.
                int offset = isRealRepair ? 2 : 0;
                Cell dcell0 = row.createCell(offset);
                Cell dcell1 = row.createCell(offset + 1);
                Cell dcell2 = row.createCell(offset + 2);
                Cell dcell3 = row.createCell(offset + 3);
                // 具体数据写入
                dcell0.setCellValue(accountRepairResVO.getCreateOrgInfo());
                dcell1.setCellValue(accountRepairResVO.getUseOrgInfo());
                dcell2.setCellValue(accountRepairResVO.getAccNumber());
                dcell3.setCellValue(accountRepairResVO.getRepairAccInfo());
            }

        }
        return wb;
    }


    /**
     * 向工作簿中写入表头
     * @param wb 工作簿实例
     */
    public static void writeHeadLine(SXSSFWorkbook wb, boolean isRealRepair, String repairType){
        // 创建表
        Sheet sh = wb.createSheet("sheet1");
        // Row 1 holds the headers because row 0 is taken by the explanation written in
        // writeDescription; the data loop starts at row 2 for the same reason.
        Row row1 = sh.createRow(1);
        List<String> headerList = new ArrayList<>(8);

        headerList = getHeaderInfo(isRealRepair, repairType);

        // 写入表格说明
        writeDescription(wb, sh, isRealRepair);

        // 表头样式，加粗
        CellStyle headerCellStyle = wb.createCellStyle();
        // One style and font are created and shared by every header cell, which keeps the
        // workbook's style count fixed no matter how many headers there are.
        Font headerFont = wb.createFont();
        headerFont.setBold(true);
        headerCellStyle.setFont(headerFont);

        // 写入表头
        int size = headerList.size();
        for (int i = 0; i < size; i++) {
            Cell cell = row1.createCell(i);
            cell.setCellValue(headerList.get(i));
            cell.setCellStyle(headerCellStyle);
        }

        // 写入评论
        Cell commentCell = isRealRepair ? row1.getCell(5) : row1.getCell(3);
        setComment(sh, commentCell, repairType);

    }

    /**
     * Returns a fixed-size list from Arrays.asList. Real repair gets 6 headers whatever repairType
     * is, the ASST type gets 24 (4 fixed plus 10 type/modify pairs), and any other type gets 4.
     * repairType is only read when isRealRepair is false.
     */
    protected static List<String> getHeaderInfo(boolean isRealRepair, String repairType) {
        List<String> headerList;
        // 构建表头
        if (isRealRepair) {
            headerList = Arrays.asList(BDCommonResource.getResultText(), BDCommonResource.getDescriptionText(),
                    BDCommonResource.getCreateOrgNameText(), BDCommonResource.getUseOrgNameText(),
                    BDCommonResource.getAccountNumberText(), BDCommonResource.getChangePropText());
        } else if (repairType.equals(AccountPropCategory.ASST.getType())) {
            headerList = Arrays.asList(BDCommonResource.getCreateOrgNameText(), BDCommonResource.getUseOrgNameText(),
                    BDCommonResource.getAccountNumberText(), BDCommonResource.getQtyText(),
                    BDCommonResource.getAsstactTypeText(), BDCommonResource.getModifyTypeText(),
                    BDCommonResource.getAsstactTypeText(), BDCommonResource.getModifyTypeText(),
                    BDCommonResource.getAsstactTypeText(), BDCommonResource.getModifyTypeText(),
                    BDCommonResource.getAsstactTypeText(), BDCommonResource.getModifyTypeText(),
                    BDCommonResource.getAsstactTypeText(), BDCommonResource.getModifyTypeText(),
                    BDCommonResource.getAsstactTypeText(), BDCommonResource.getModifyTypeText(),
                    BDCommonResource.getAsstactTypeText(), BDCommonResource.getModifyTypeText(),
                    BDCommonResource.getAsstactTypeText(), BDCommonResource.getModifyTypeText(),
                    BDCommonResource.getAsstactTypeText(), BDCommonResource.getModifyTypeText(),
                    BDCommonResource.getAsstactTypeText(), BDCommonResource.getModifyTypeText());
        } else {
            headerList = Arrays.asList(BDCommonResource.getCreateOrgNameText(), BDCommonResource.getUseOrgNameText(),
                    BDCommonResource.getAccountNumberText(),BDCommonResource.getChangePropText());
        }
        return headerList;
    }


    /**
     * 设置表头评论
     *
     * @return 批注
     */
    protected static Comment setComment(Sheet sh, Cell cell, String repairType) {
        // 批注框的位置，以单元格为左上角
        ClientAnchor anchor = new XSSFClientAnchor();
        // The anchor starts at the header cell and spans 5 columns right and 6 rows down, giving
        // the comment box room for the long text; the dx/dy values nudge its edges within those
        // cells.
        anchor.setDx1(0);
        anchor.setDx2(0);
        anchor.setDy1(9);
        anchor.setDy2(6);
        anchor.setCol1(cell.getColumnIndex());
        anchor.setRow1(cell.getRowIndex());
        anchor.setCol2(cell.getColumnIndex() + 5);
        anchor.setRow2(cell.getRowIndex() + 6);

        //绘制评论的父容器
        Drawing drawing = sh.createDrawingPatriarch();
        //绘制评论体
        Comment comment = drawing.createCellComment(anchor);
        //设置评论内容
        String commentDescForProp = ResManager.loadKDString("代表此次修改中，该科目的哪些属性会在符合集团管控的前提下进行修改。", "AccountRepairUtil_3", "fi-bd-common");
        String commentDescForQty = ResManager.loadKDString("此科目上级科目或上级组织同科目已勾选数量核算，此次版本化修改操作会给该科目添加数量核算属性以符合集团管控。", "AccountRepairUtil_4", "fi-bd-common");
        // Only the PROP type gets the property explanation; every other type, ASST included, gets
        // the quantity explanation. repairType must therefore be non-null even for real repairs.
        XSSFRichTextString commentAch = new XSSFRichTextString(repairType.equals(AccountPropCategory.PROP.getType())? commentDescForProp: commentDescForQty);
        //设置评论内容
        comment.setString(commentAch);
        cell.setCellComment(comment);
        return comment;
    }


    /**
     * 写入表格描述
     *
     * @param wb 工作簿
     * @param sh sheet
     */
    private static void writeDescription(SXSSFWorkbook wb, Sheet sh, boolean isRealRepair){
        // 说明第一行
        Row row = sh.createRow(0);
        // 说明
        CellStyle descCellStyle = wb.createCellStyle();
        //设置描述信息字体属性
        Font desFont = wb.createFont();
        // The explanation is shown in red 11-point Calibri, top-left aligned with wrapping, so
        // both numbered lines stay visible inside the tall row.
        desFont.setColor(Font.COLOR_RED);
        desFont.setFontName("Calibri");  // 设置字体名
        desFont.setFontHeightInPoints((short) 11); // 设置字体大小
        descCellStyle.setWrapText(true);
        descCellStyle.setFont(desFont);
        descCellStyle.setAlignment(HorizontalAlignment.LEFT);  // 向左对齐
        descCellStyle.setVerticalAlignment(VerticalAlignment.TOP); // 靠上对齐
        // 描述说明
        Cell desCell = row.createCell(0);
        // Column width is in 1/256 of a character, so 5120 is about 20 characters. This width also
        // applies to the first header and data column below.
        sh.setColumnWidth(0, 5120);
        // A height of 180 points lets the wrapped two-item explanation show in full in the narrow
        // first column.
        row.setHeightInPoints(180);
        StringBuilder description = new StringBuilder();
        // Each item ends in CRLF, so the wrapped cell shows the two items as separate lines.
        String desc1 = ResManager.loadKDString("1、请将鼠标移动到灰色标题行查看字段解释说明。\r\n", "AccountRepairUtil_0", "fi-bd-common");
        String desc2 = ResManager.loadKDString("2、因科目健康巡查列表中展示的数据为历史检查结果，而表格中展示的是最新比对后的结果，故表格中展示的科目数量及修改的属性可能与列表中展示的信息不符，最终修改会以表格中的最新结果为准。\r\n", "AccountRepairUtil_1", "fi-bd-common");
        description.append(desc1);
        description.append(desc2);
        desCell.setCellValue(description.toString());
        desCell.setCellStyle(descCellStyle);
    }


    /**
     * 生成明细下载文件名称
     *
     * @return 文件名
     */
    public static String generateFileName() {
        String fileName = ResManager.loadKDString("下载明细", "AccountRepairUtil_2", "fi-bd-common");
        // LocalDate.toString gives the ISO yyyy-MM-dd form of today's date in the JVM default time
        // zone, appended straight after the localized prefix with no separator.
        fileName += LocalDate.now().toString() + ".xlsx";
        return fileName;
    }
}
