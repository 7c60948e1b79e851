/*
 * Converts an Excel workbook into a PDF that has one table per non-empty sheet. Each sheet starts
 * on its own page, sized by that sheet's print orientation. Cells are rendered as formatted text.
 */
package dravedor.erp.gotmodel.util;

import dravedor.erp.framework.exception.ERPException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.FormulaEvaluator;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

import com.lowagie.text.Document;
import com.lowagie.text.Font;
import com.lowagie.text.PageSize;
import com.lowagie.text.Phrase;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfWriter;

/**
 * 以POI读取Excel，以OpenPDF写PDF：每个Sheet为一个表格，每个单元格为其显示的文本(公式为计算结果)。
 * 字体为OpenPDF自带的STSong-Light(不嵌入)，可显示中文与西文。
 */
public class OfficeServiceImpl implements OfficeService {

	@Override
	public void excel2Pdf(File xls, File pdf) {
		// The workbook is opened read-only with no password. Both resources are closed even when
		// the conversion fails.
		try (Workbook workbook = WorkbookFactory.create(xls, null, true);
				OutputStream pdfStream = new FileOutputStream(pdf)) {
			Font font = new Font(BaseFont.createFont("STSong-Light", "UniGB-UCS2-H", BaseFont.NOT_EMBEDDED), 10);
			DataFormatter formatter = new DataFormatter();
			FormulaEvaluator evaluator = workbook.getCreationHelper().createFormulaEvaluator();

			Document document = new Document(PageSize.A4);
			PdfWriter writer = PdfWriter.getInstance(document, pdfStream);
			boolean tableAdded = false;
			for (int i = 0; i < workbook.getNumberOfSheets(); i++) {
				Sheet sheet = workbook.getSheetAt(i);
				// 横向打印的Sheet用横向的纸张；页面大小在新页开始时生效
				document.setPageSize(sheet.getPrintSetup().getLandscape() ? PageSize.A4.rotate() : PageSize.A4);
				if (i == 0) {
					// The document is opened only after the first page size is set, so the first
					// sheet's orientation applies to the first page.
					document.open();
				} else {
					document.newPage();
				}

				// 列数为各行中最大的列数
				int columns = 0;
				for (Row row : sheet) {
					// getLastCellNum is one past the last cell index, so it equals the column
					// count; it is -1 for a row with no cells.
					columns = Math.max(columns, row.getLastCellNum());
				}
				if (columns <= 0) {
					continue;
				}
				PdfPTable table = new PdfPTable(columns);
				table.setWidthPercentage(100);
				// Missing rows and missing cells produce empty-text cells, because DataFormatter
				// formats a null cell as "". This keeps the grid aligned.
				for (int r = 0; r <= sheet.getLastRowNum(); r++) {
					Row row = sheet.getRow(r);
					for (int c = 0; c < columns; c++) {
						String text = row == null ? "" : formatter.formatCellValue(row.getCell(c), evaluator);
						table.addCell(new PdfPCell(new Phrase(text, font)));
					}
				}
				document.add(table);
				tableAdded = true;
			}
			if (!tableAdded) {
				// 所有Sheet均为空时输出一张空白页
				writer.setPageEmpty(false);
			}
			document.close();
		} catch (Exception e) {
			// Any failure, including font creation, is wrapped in an ERPException.
			throw new ERPException("转换PDF失败", e);
		}
	}
}
