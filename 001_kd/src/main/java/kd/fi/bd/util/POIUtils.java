/*
 * Builds Excel reports with Apache POI streaming workbooks and sends them to a download location.
 * Each fill method creates a workbook and calls writeHeadLine, which puts a bold header in row 0
 * of a sheet named "sheet1". The fill method then gets that sheet back by name and writes one data
 * row per record, starting at row 1. getDownloadUrl, write2LocalZipFile and
 * getAttachmentDownloadUrl each close and dispose the workbook they receive, so a workbook can go
 * through only one of them. witeFile2AttachmentFileService uploads a local file found by the base
 * part of a file name, then deletes it.
 */
package kd.fi.bd.util;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;
import kd.fi.bd.consts.BDCommonResource;
import kd.fi.bd.vo.AccountOrgPairVO;
import kd.fi.bd.vo.CashflowItemOrgVo;

import org.apache.commons.io.FilenameUtils;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

public class POIUtils {

	private static final Log log = LogFactory.getLog(POIUtils.class);
	
	/**
	 * excel文档转换为url.<br/>
	 * 只能从临时文件缓存服务中获取.<br/>
	 * 临时文件缓存超时参数为10000.
	 */
	public static String getDownloadUrl(SXSSFWorkbook wb, String fileName) {
		ByteArrayOutputStream outStream = null;
		ByteArrayInputStream inStream = null;
		// 将文档转成url
		try {
			outStream = new ByteArrayOutputStream();
			// The whole workbook is held as a byte array in memory, so a large report costs heap
			// about equal to its file size.
			wb.write(outStream);
			outStream.flush();
			inStream = new ByteArrayInputStream(outStream.toByteArray());
		} catch (Exception e) {
			log.error(e);
		} finally {
			try {
				// Closing and disposing in finally releases the workbook and removes the temporary
				// files SXSSF uses for flushed rows, even when writing failed.
				wb.close();
				wb.dispose();
			} catch (IOException e) {
				log.error(e);
			}
			if (outStream != null) {
				try {
					outStream.close();
				} catch (IOException e) {
					log.error(e);
				}
			}
			if (inStream != null) {
				try {
					inStream.close();
				} catch (IOException e) {
					log.error(e);
				}
			}
		}
		return CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(fileName, inStream, 10000);
	}
	
	/**
	 * workbook中添加表头行
	 */
	public static void writeHeadLine(SXSSFWorkbook wb, final List<String> headerList){
		// Always creates a sheet named "sheet1", and the fill methods find it again by that name.
		// A second call on the same workbook would try to add a duplicate sheet name, which POI
		// rejects.
		Sheet sh = wb.createSheet("sheet1");
		
		//写第一行 - 表头
		Row row = sh.createRow(0);
		
		//表头样式，加粗
		CellStyle headerCellStyle = wb.createCellStyle();//单元格样式类   
		// One bold font and one style serve all header cells, so the workbook gains a single style
		// however many columns there are.
		Font headerFont = wb.createFont();		//字体样式类
		headerFont.setBold(true);
		headerCellStyle.setFont(headerFont);
		
		//表头的列
		int size = headerList.size();
		// The column index equals the list position, so header i labels the values the fill
		// methods write to cell i. An empty list leaves row 0 with no cells.
		for (int i = 0; i < size; i++) {
			Cell cell = row.createCell(i);
			cell.setCellValue(headerList.get(i));
			cell.setCellStyle(headerCellStyle);
		}
	}
	
	/**
	 * 写入excel文件，文件名
	 */
	public static String generateFileName(final String fileNamePrefix) {
		// Example: prefix "result_" with trace id "t1" gives "result_t1.xlsx". The trace id comes
		// from the current request context, so the same prefix used twice in one request gives the
		// same name.
		StringBuilder sb = new StringBuilder(fileNamePrefix);
		sb.append(RequestContext.get().getTraceId()).append(".xlsx");
		return sb.toString();
	}
	
	/**
	 * Writes task results for account/organization pairs, one row each, sorted ascending by
	 * schedule sequence. The columns are organization id, organization name, account number,
	 * status value, failure message, message code and schedule sequence. The workbook is returned
	 * still open and is handed to one of the output methods.
	 */
	public static SXSSFWorkbook fillAssistOperateResultWorkbook(List<TaskExecutionResult<AccountOrgPairVO>> dataList) {
		// 创建sh工作簿,设置50000行级别
		SXSSFWorkbook wb = new SXSSFWorkbook(50000);
		// 压缩临时文件
		wb.setCompressTempFiles(true);
		//准备表头
		final List<String> headerList = Arrays.asList(BDCommonResource.getOrgIdText(), 
				BDCommonResource.getOrgNameText(),
				BDCommonResource.getAccountNumberText(),
				BDCommonResource.getResultText(),
				BDCommonResource.getDescriptionText(),
				BDCommonResource.getMessageCodeText(),
				BDCommonResource.getExecuteOrderText());
		writeHeadLine(wb, headerList);
		
		// This is the sheet writeHeadLine just created; row 0 already holds the header, so data
		// starts at row 1.
		Sheet sh = wb.getSheet("sheet1");
		//添加两个隐藏域列，分别是组织id、执行顺序
		sh.setColumnHidden(0, true);
		// Column 0 holds the organization id and column 6 the schedule sequence; both stay in the
		// file but are hidden from view.
		sh.setColumnHidden(6, true);
		
		//对数据进行排序
		List<TaskExecutionResult<AccountOrgPairVO>> sortedDataList = dataList.stream().sorted(Comparator.comparing(TaskExecutionResult::getScheduleSeq))
				.collect(Collectors.toList());
		Row row;
		Cell dcell0, dcell1, dcell2, dcell3, dcell4, dcell5, dcell6;
		TaskExecutionResult<AccountOrgPairVO> resultVO;
		AccountOrgPairVO dataVO;
		String failedMsg;
		// Sorted list index i goes to sheet row i + 1 because row 0 is the header. For example,
		// the record with the third-smallest schedule sequence lands in row 3.
		for (int i = 0, size = sortedDataList.size(); i < size; i++) {
			resultVO = sortedDataList.get(i);
			dataVO = resultVO.getData();
			// 按行开始写
			row = sh.createRow(i + 1);
			// All seven cells are created in header order, so each value lines up under its header
			// label.
			dcell0 = row.createCell(0);
			dcell1 = row.createCell(1);
			dcell2 = row.createCell(2);
			dcell3 = row.createCell(3);
			dcell4 = row.createCell(4);
			dcell5 = row.createCell(5);
			dcell6 = row.createCell(6);
			
			// 字符串赋值
			dcell0.setCellValue(dataVO.getOrgId() + "");
			dcell1.setCellValue(dataVO.getOrgName());
			dcell2.setCellValue(dataVO.getAccountNumber());
			dcell3.setCellValue(resultVO.getStatus().getValue());
			
			failedMsg = resultVO.getFailedMsg();
			// Messages longer than 255 characters are cut to their first 255, so a 300-character
			// message keeps characters 0 to 254. When DebugTrace is on, the full message is logged
			// first with its account and organization, so the lost tail can still be found.
			if(StringUtils.isNotEmpty(failedMsg) && failedMsg.length() > 255){//失败信息超过255个字符时截断
				if(DebugTrace.enable()){
					log.info("failed_acc: {}, orgId: {}, failedMsg: {}", dataVO.getAccountNumber(), dataVO.getOrgId(), failedMsg);
				}
				failedMsg = failedMsg.substring(0, 255);
			}
			dcell4.setCellValue(failedMsg);
			dcell5.setCellValue(resultVO.getMsgCode());
			dcell6.setCellValue(resultVO.getScheduleSeq());			
		}
		return wb;
	}
	
	/**
	 * Same layout, hidden columns and sort order as fillAssistOperateResultWorkbook, but for cash
	 * flow items. Column 2 holds the item number, and the failure message is written whole,
	 * without the 255-character cut.
	 */
	public static SXSSFWorkbook fillCashflowItemResultWorkbook(List<TaskExecutionResult<CashflowItemOrgVo>> dataList) {
		// 创建sh工作簿,设置50000行级别
		SXSSFWorkbook wb = new SXSSFWorkbook(50000);
		// 压缩临时文件
		wb.setCompressTempFiles(true);
		//准备表头
		final List<String> headerList = Arrays.asList(BDCommonResource.getOrgIdText(), 
				BDCommonResource.getOrgNameText(),
				BDCommonResource.getCfitemNumberText(),
				BDCommonResource.getResultText(),
				BDCommonResource.getDescriptionText(),
				BDCommonResource.getMessageCodeText(),
				BDCommonResource.getExecuteOrderText());
		writeHeadLine(wb, headerList);
		
		Sheet sh = wb.getSheet("sheet1");
		//添加两个隐藏域列，分别是组织id、执行顺序
		sh.setColumnHidden(0, true);
		sh.setColumnHidden(6, true);
		
		//对数据进行排序
		List<TaskExecutionResult<CashflowItemOrgVo>> sortedDataList = dataList.stream().sorted(Comparator.comparing(TaskExecutionResult::getScheduleSeq))
				.collect(Collectors.toList());
		Row row;
		Cell dcell0, dcell1, dcell2, dcell3, dcell4, dcell5, dcell6;
		TaskExecutionResult<CashflowItemOrgVo> resultVO;
		CashflowItemOrgVo dataVO;
		for (int i = 0, size = sortedDataList.size(); i < size; i++) {
			resultVO = sortedDataList.get(i);
			dataVO = resultVO.getData();
			// 按行开始写
			row = sh.createRow(i + 1);
			dcell0 = row.createCell(0);
			dcell1 = row.createCell(1);
			dcell2 = row.createCell(2);
			dcell3 = row.createCell(3);
			dcell4 = row.createCell(4);
			dcell5 = row.createCell(5);
			dcell6 = row.createCell(6);
			
			// 字符串赋值
			dcell0.setCellValue(dataVO.getOrgId() + "");
			dcell1.setCellValue(dataVO.getOrgName());
			dcell2.setCellValue(dataVO.getItemNumber());
			dcell3.setCellValue(resultVO.getStatus().getValue());
			dcell4.setCellValue(resultVO.getFailedMsg());
			dcell5.setCellValue(resultVO.getMsgCode());
			dcell6.setCellValue(resultVO.getScheduleSeq());			
		}
		return wb;
	}
	
	/**
	 * 将workbook写入本地临时文件，再作为一个条目写入zip输出流
	 */
	public static void write2LocalZipFile(SXSSFWorkbook wb, String fileName, ZipOutputStream zipOut, boolean zipOutClose) throws IOException {
		// getName strips any directory part, so fileName "a/b/r.xlsx" gives a temporary file
		// r.xlsx in the process's working directory, while the zip entry keeps the full name.
		File tmpFile = new File(FilenameUtils.getName(fileName));
		// The read stream is opened on the same file as the write stream. FileOutputStream writes
		// straight to the file, so once wb.write returns the reader sees every byte.
		try (FileOutputStream outStream = new FileOutputStream(tmpFile);
		FileInputStream fis = new FileInputStream(tmpFile);
		BufferedInputStream bis = new BufferedInputStream(fis, 1024)){
			wb.write(outStream);
			zipOut.putNextEntry(new ZipEntry(fileName));
			byte[] buf = new byte[1024];
			int len;
			// Copies the file into the current zip entry in 1024-byte chunks until read returns -1
			// at end of file.
			while ((len = bis.read(buf, 0, 1024)) != -1) {
				zipOut.write(buf, 0, len);
			}
			zipOut.flush();
			zipOut.closeEntry();
		} catch (Exception e) {
			// Errors while writing or zipping are logged, not thrown. The caller sees an
			// IOException only from the close steps in finally.
			log.error(e);
		} finally {
			wb.close();
			wb.dispose();
			//noinspection ResultOfMethodCallIgnored
			if(tmpFile.exists() && tmpFile.delete()){
				log.info(tmpFile.getName() + " deleted");
			}
			// With zipOutClose false the stream stays open, so the caller can add further entries;
			// true closes it after this entry.
			if(zipOutClose){
				zipOut.close();
			}
		}
	}

	/**
	 * 按固定路径，把文件导出到文件服务器
	 * 
	 * @param fileName 文件名，本地文件按其中的文件名部分查找
	 * @return 返回下载路径
	 */
	public static String witeFile2AttachmentFileService(String fileName, String path) throws Exception {
		// Opens the file named by the base part of fileName in the working directory. If that file
		// is absent, the FileInputStream constructor throws and nothing is uploaded.
		File tmpFile = new File(FilenameUtils.getName(fileName));
		String url;
		try (FileInputStream inStream = new FileInputStream(tmpFile);){
			FileService ufs = FileServiceFactory.getAttachmentFileService();
			// The upload returns the stored path, which is appended to a fixed relative download
			// address; stored path p gives "attachment/download.do?path=p".
			String path1 = ufs.upload(new FileItem(fileName, path, inStream));
			url = "attachment/download.do?path=" + path1;
		} finally {
			//noinspection ResultOfMethodCallIgnored
			if(tmpFile.exists() && tmpFile.delete()){
				log.info(tmpFile.getName() + " deleted");
			}
		}
		return url;
	}
	
	/**
	 * 把excel文件转为文件服务器上的附件，并返回下载路径
	 * 
	 * @param fileName excel文件名称
	 * @param path 文件服务上的存放路径
	 */
	public static String getAttachmentDownloadUrl(SXSSFWorkbook wb, String fileName, String path) throws IOException {
		// A randomly named file in the system temp directory keeps concurrent exports from sharing
		// one local file, unlike the name-based files above.
		File tmpFile = File.createTempFile(UUID.randomUUID().toString(), ".xlsx");
		String url;
		// The input stream is opened before the output stream, but it is read only during the
		// upload, after wb.write has filled the file.
		try (FileInputStream inStream = new FileInputStream(tmpFile); 
				FileOutputStream outStream = new FileOutputStream(tmpFile);) {
			wb.write(outStream);
			// 将文档上传附件服务
			FileService ufs = FileServiceFactory.getAttachmentFileService();
			String path1 = ufs.upload(new FileItem(fileName, path, inStream));
			url = "attachment/download.do?path=" + path1;
		} finally {
			// The workbook is closed and disposed, and the temp file deleted, whether or not the
			// upload succeeded; upload errors propagate to the caller.
			wb.close();
			wb.dispose();
			//noinspection ResultOfMethodCallIgnored
			if(tmpFile.exists() && tmpFile.delete()){
				log.info(tmpFile.getName() + " deleted");
			}
		}
		return url;
	}
	
	/**
	 * 多币别核算维度校验</br>
	 * map数组代表一个账簿类型-组织维度，包含4个币别
	 */
	public static SXSSFWorkbook fillMulCurVerifyResultWorkbook(List<Map<String,String>> dataList){
		// 创建sh工作簿,设置50000行级别
		SXSSFWorkbook wb = new SXSSFWorkbook(50000);
		// Each map becomes one row in list order, with no sorting and no hidden columns. The keys
		// read are org, booktype, LocalCurrency, SecLocalCurrency, TrdLocalCurrency and
		// GrpLocalCurrency.
		wb.setCompressTempFiles(true);
		//准备表头
		final List<String> headerList = Arrays.asList( 
				BDCommonResource.getOrgText(),
				BDCommonResource.getBookTypeText(),
				BDCommonResource.getLocalCurText(),
				BDCommonResource.getSecLocalCurText(),
				BDCommonResource.getTrdLocalCurText(),
				BDCommonResource.getGrpLocalCurText());
		writeHeadLine(wb, headerList);

		Sheet sh = wb.getSheet("sheet1");
        Row row;
		Cell dcell0, dcell1, dcell2, dcell3,dcell4,dcell5;
		Map<String,String> data;
		for (int i = 0, size = dataList.size(); i < size; i++) {
			data = dataList.get(i);
			// 按行开始写
			row = sh.createRow(i + 1);
			dcell0 = row.createCell(0);
			dcell1 = row.createCell(1);
			dcell2 = row.createCell(2);
			dcell3 = row.createCell(3);
			dcell4 = row.createCell(4);
			dcell5 = row.createCell(5);
			// 字符串赋值
			dcell0.setCellValue(data.get("org"));
			dcell1.setCellValue(data.get("booktype"));
			dcell2.setCellValue(data.get("LocalCurrency"));
			// The three optional currencies show as empty text when their key is missing or null.
			// org, booktype and LocalCurrency are written as found.
			dcell3.setCellValue(data.get("SecLocalCurrency") == null ? "" : data.get("SecLocalCurrency"));
			dcell4.setCellValue(data.get("TrdLocalCurrency") == null ? "" : data.get("TrdLocalCurrency"));
			dcell5.setCellValue(data.get("GrpLocalCurrency") == null ? "" : data.get("GrpLocalCurrency")); 
		}
		return wb;
	}
	
}
