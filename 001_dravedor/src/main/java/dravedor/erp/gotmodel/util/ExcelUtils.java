/*
 * Converts an Excel workbook file into a PDF in which each sheet becomes one iText table, appended
 * in sheet order. Page size and margins come from the active sheet's print setup and apply to the
 * whole document. buildPdfTable walks each sheet row by row and turns every POI cell into a
 * PdfPCell, using the private helpers and POIUtils for spans, fill colour, alignment, font,
 * borders and images. It pads missing or short rows so every row covers the same column count,
 * then collapseBorders drops doubled edges between neighbouring cells. Font sizes and row heights
 * are scaled by each sheet's print scale, and any failure surfaces as a RuntimeException.
 */
package dravedor.erp.gotmodel.util;

import com.itextpdf.text.BaseColor;
import com.itextpdf.text.Document;
import com.itextpdf.text.Element;
import com.itextpdf.text.Font;
import com.itextpdf.text.Image;
import com.itextpdf.text.PageSize;
import com.itextpdf.text.Phrase;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPRow;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.hssf.util.HSSFColor;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Color;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.FontUnderline;
import org.apache.poi.ss.usermodel.PrintSetup;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.ss.util.CellRangeAddress;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Excel工具
 * 
 */
public class ExcelUtils {

	/**
	 * Used only to log each generated table's column count at debug level.
	 */
	private static Logger logger = LoggerFactory.getLogger(ExcelUtils.class);

	/**
	 * 把Excel生成PDF文件
	 * 
	 * @param excelFile
	 *            输入Excel文件
	 * @param pdfFile
	 *            输出PDF文件
	 */
	public static void convertToPDF(File excelFile, File pdfFile) {
		// Declared outside the try so the finally block can close whatever was opened before a
		// failure.
		InputStream excelStream = null;
		OutputStream pdfStream = null;
		Document pdfDocument = null;
		Workbook workbook = null;
		try {
			pdfStream = new FileOutputStream(pdfFile);
			excelStream = new FileInputStream(excelFile);
			workbook = WorkbookFactory.create(excelStream);

			// 当前Sheet
			Sheet activeSheet = workbook.getSheetAt(workbook.getActiveSheetIndex());

			// 左右上下边距
			double leftMargin = activeSheet.getMargin(Sheet.LeftMargin);
			double rightMargin = activeSheet.getMargin(Sheet.RightMargin);
			double topMargin = activeSheet.getMargin(Sheet.TopMargin);
			double bottomMargin = activeSheet.getMargin(Sheet.BottomMargin);
			// Header and footer margins are added to the top and bottom margins below; for
			// example, top 0.75 plus header 0.3 gives 1.05 inches, which inchesToPoints turns into
			// 75.6 points.
			double headerMargin = activeSheet.getMargin(Sheet.HeaderMargin);
			double footerMargin = activeSheet.getMargin(Sheet.FooterMargin);

			// 纸张大小
			Rectangle rectangle = getPageRectangle(activeSheet);

			// 创建文档
			pdfDocument = new Document();

			// 设置纸张大小
			pdfDocument.setPageSize(rectangle);

			// 边距
			pdfDocument.setMargins(inchesToPoints(leftMargin), inchesToPoints(rightMargin),
					inchesToPoints(topMargin + headerMargin), inchesToPoints(bottomMargin + footerMargin));

			// 构造PDF
			PdfWriter pdfWriter = PdfWriter.getInstance(pdfDocument, pdfStream);
			pdfWriter.setPageSize(rectangle);
			// Page size and margins must be set before open(), which starts the first page with
			// them.
			pdfDocument.open();

			// 依次处理每个Sheet
			int numberOfSheets = workbook.getNumberOfSheets();
			// Every sheet is converted, not just the active one; buildPdfTable returns null for
			// sheets with no rows or no cells, and those sheets are skipped.
			for (int i = 0; i < numberOfSheets; i++) {
				Sheet sheet = workbook.getSheetAt(i);

				// 构造PDF表格
				PdfPTable pdfTable = buildPdfTable(sheet);

				// 添加到PDF文档
				if (pdfTable != null) {
					pdfDocument.add(pdfTable);
				}
			}
			// Closing the document writes the remaining PDF content, so it must run before the
			// stream is closed in the finally block.
			pdfDocument.close();
		} catch (Exception e) {
			// Any failure, including unreadable workbooks or images, is rethrown unchecked with
			// the original exception as its cause.
			throw new RuntimeException("转换PDF失败", e);
		} finally {
			// Each close is guarded on its own so that a failure closing one resource does not
			// stop the others from closing.
			if (excelStream != null) {
				try {
					excelStream.close();
				} catch (IOException e) {
				}
			}
			if (pdfStream != null) {
				try {
					pdfStream.flush();
					pdfStream.close();
				} catch (IOException e) {
				}
			}
			if (workbook != null) {
				try {
					workbook.close();
				} catch (IOException e) {
				}
			}
		}
	}

	/**
	 * 构造PDF表格
	 * 
	 * @param sheet
	 * @return
	 */
	@SuppressWarnings("unchecked")
	private static PdfPTable buildPdfTable(Sheet sheet) throws Exception {
		PdfPTable pdfTable = null;

		// 记录每行单元格
		List cellList = new ArrayList();

		// maxRowColumns is the widest row's cell count; maxRowWidth and widths track the row with
		// the largest summed width, whose array becomes the table's relative column widths.
		short maxRowColumns = 0;
		float maxRowWidth = 0;
		float[] widths = null;

		// 最大行数
		int rowCount = sheet.getLastRowNum();
		// getLastRowNum is a zero-based index (hence the <= loops), so an empty sheet is detected
		// by its physical row count instead and yields null.
		if (sheet.getPhysicalNumberOfRows() == 0) {
			return pdfTable;
		}

		// 求最大列数
		for (int i = 0; i <= rowCount; i++) {
			Row row = sheet.getRow(i);
			if (row != null) {
				// getLastCellNum is one past the last cell index, so it acts as a column count;
				// cells in A through E give 5.
				short rowColumns = row.getLastCellNum();
				if (rowColumns > maxRowColumns) {
					maxRowColumns = rowColumns;
				}
			}
		}
		// Rows exist but none of them hold cells, so there is nothing to lay out.
		if (maxRowColumns <= 0) {
			return pdfTable;
		}

		// 依次输出每一行
		for (int i = 0; i <= rowCount; i++) {

			// 当前行
			Row row = sheet.getRow(i);
			// A row that was never created becomes one borderless cell spanning all columns at the
			// sheet's default height, so later rows keep their vertical position.
			if (row == null) {
				// 生成空行
				PdfPCell pdfCell = new PdfPCell();
				pdfCell.setPadding(1.25f);
				pdfCell.setMinimumHeight(applyPrintScale(sheet, sheet.getDefaultRowHeightInPoints()));
				pdfCell.setColspan(maxRowColumns);
				pdfCell.setRowspan(1);
				pdfCell.setBorderWidth(0);

				cellList.add(pdfCell);
			} else {
				// 当前行列数
				short rowColumns = row.getLastCellNum();

				// 本行宽度
				float rowWidth = 0;

				// 本行列宽
				float[] cellWidths = new float[maxRowColumns];
				// Prefilled from the sheet so that columns this row does not reach still get a
				// width.
				for (int c = 0; c < maxRowColumns; c++) {
					// POI measures column width in 1/256 of a character, so 2560 becomes 10; only
					// the ratios matter because setWidths is relative.
					cellWidths[c] = sheet.getColumnWidth(c) / 256f;
				}

				// 依次输出每一个单元格
				for (int j = 0; j < rowColumns; j++) {

					// 当前单元格
					Cell cell = row.getCell(j);

					// 当前单元格为空
					if (cell == null) {
						// A missing position gets a blank cell so that the style, alignment and
						// phrase code below can treat every position the same; the cell is added
						// only to the in-memory workbook.
						cell = row.createCell(j);
					}

					// 列宽(以字符宽度为单位)
					float columnWidth = cell.getSheet().getColumnWidth(cell.getColumnIndex()) / 256f;

					cellWidths[cell.getColumnIndex()] = columnWidth;

					// Only the columns the loop visits are summed; columns skipped by the colspan
					// jump below are not added.
					rowWidth += columnWidth;

					int rowSpan = 1;
					int columnSpan = 1;

					// 合并单元格
					if (POIUtils.isInMergedRegion(cell)) {

						// 合并范围
						CellRangeAddress rangeAddres = POIUtils.getMergedRegionRangeAddres(cell);

						// 如果不是合并单元格的第一个单元格, 不处理
						if (!POIUtils.isMergedRegionFirstCell(cell)) {
							// Only the top-left cell of a merged region is emitted, and its spans
							// cover the rest. For a merge of B1:D2, row 1 emits B1 with colspan 3
							// and j jumps from 1 to 3, so the loop resumes at 4. In row 2, B2
							// through D2 are each skipped here.
							continue;
						}

						// 所跨行数
						rowSpan = rangeAddres.getLastRow() - rangeAddres.getFirstRow() + 1;
						// 所跨列数
						columnSpan = rangeAddres.getLastColumn() - rangeAddres.getFirstColumn() + 1;
					}

					// 单元格样式
					CellStyle cellStyle = cell.getCellStyle();

					// 生成PDF单元格
					PdfPCell pdfCell = new PdfPCell();
					// Borders start off; applyBorderStyle sets each side from the POI style.
					pdfCell.setPadding(0);
					pdfCell.setBorderWidth(0);

					// 背景色

					if (cellStyle.getFillPattern() != CellStyle.NO_FILL) {
						// A fill colour is applied only when the style has a fill pattern;
						// POIUtils returns red, green and blue at indexes 0 to 2.
						Color cellForegroundColor = cellStyle.getFillForegroundColorColor();
						int[] cellForegroundColorRGB = POIUtils.getColorRGB(cellForegroundColor);
						pdfCell.setBackgroundColor(
								new BaseColor(cellForegroundColorRGB[0], cellForegroundColorRGB[1], cellForegroundColorRGB[2]));
					}
					// For unmerged cells both spans stay 1.
					pdfCell.setRowspan(rowSpan);
					pdfCell.setColspan(columnSpan);
					pdfCell.setHorizontalAlignment(getPdfHorizontalAlignment(cell));
					pdfCell.setVerticalAlignment(convertVerticalAlignment(cellStyle.getVerticalAlignment()));

					// 输出内容
					pdfCell.setPhrase(getCellPhrase(cell));

					// 高度
					// 按打印缩放比例
					pdfCell.setMinimumHeight(applyPrintScale(sheet, row.getHeightInPoints()));

					// 自动折行
					pdfCell.setNoWrap(!cell.getCellStyle().getWrapText());

					// 边框
					applyBorderStyle(pdfCell, cell);

					// The final padding is 1.25 points on every side, the same as the filler
					// cells.
					pdfCell.setPadding(1.25f);

					// 单元格图片
					byte[] imageBytes = POIUtils.getCellImage(cell);
					if (imageBytes != null) {
						// Image.getInstance detects the format from the bytes; bytes it cannot
						// read throw an exception and abort the whole conversion.
						Image image = Image.getInstance(imageBytes);
						pdfCell.setImage(image);
					}

					// 由于下次循环自增1
					j += columnSpan - 1;

					// 添加单元格
					cellList.add(pdfCell);
				}

				// 行尾空列
				if (maxRowColumns > rowColumns) {
					// 生成空单元格补齐本行
					PdfPCell pdfCell = new PdfPCell();
					pdfCell.setPadding(1.25f);
					pdfCell.setMinimumHeight(applyPrintScale(sheet, row.getHeightInPoints()));
					// The filler cell covers the remaining columns; with maxRowColumns 5 and a row
					// ending after column C (getLastCellNum 3), it spans 2.
					pdfCell.setColspan(maxRowColumns - rowColumns);
					pdfCell.setRowspan(1);
					pdfCell.setBorderWidth(0);

					cellList.add(pdfCell);
				}

				// 多行最大宽度
				if (rowWidth > maxRowWidth) {
					// A strictly larger width is required, so on a tie the earlier row's widths
					// are kept.
					maxRowWidth = rowWidth;
					widths = cellWidths;
				}

			}
		}

		logger.debug(String.format("生成表格：%s列", maxRowColumns));

		// 表格
		pdfTable = new PdfPTable(maxRowColumns);
		// setKeepTogether asks iText to move the table to a new page rather than split it, when
		// the table fits on one page.
		pdfTable.setWidthPercentage(100);
		pdfTable.setKeepTogether(true);
		pdfTable.getDefaultCell().setBorder(Rectangle.NO_BORDER);
		pdfTable.setHorizontalAlignment(Element.ALIGN_CENTER);
		// Every cellWidths array has maxRowColumns entries, so the widths array matches the
		// table's column count.
		pdfTable.setWidths(widths);

		// 加入到表格
		for (int i = 0; i < cellList.size(); i++) {
			// addCell fills the table left to right and skips slots held by earlier rowspans; the
			// filler cells make each source row reach maxRowColumns.
			pdfTable.addCell((PdfPCell) cellList.get(i));
		}

		// 处理单元格重叠的边框
		collapseBorders(pdfTable);

		return pdfTable;
	}

	/**
	 * Where a cell's right or bottom border meets a neighbour's left or top border, the cell's own
	 * side is set to zero so the shared edge is drawn only once, by the neighbour. Each row's cell
	 * array is indexed by column, and null slots are skipped.
	 */
	private static void collapseBorders(PdfPTable table) {

		// 表格所有行
		ArrayList rows = table.getRows();

		// 第i行
		for (int i = 0; i < rows.size(); i++) {
			PdfPRow row = (PdfPRow) rows.get(i);

			// 第j列
			PdfPCell[] cells = row.getCells();
			for (int j = 0; j < cells.length; j++) {
				PdfPCell cell = cells[j];
				// 这一列没有单元格
				if (cell == null) {
					continue;
				}

				// 如果不是最后一列, 且本单元格右边框不为空, 检查右侧单元格是否有线
				if ((j + cell.getColspan()) < cells.length) {

					// 本列所有行
					for (int k = 0; k < cell.getRowspan(); k++) {
						// Each row the cell spans is checked, because a cell with a rowspan can
						// have a different right neighbour in each row.
						PdfPRow sideRow = (PdfPRow) rows.get(i + k);

						// 单元格右边框不为空
						if (cell.getBorderWidthRight() > 0) {

							// This is the slot just past the cell's last column.
							PdfPCell sideCell = sideRow.getCells()[j + cell.getColspan()];
							// 右侧没有单元格,就继续向上找
							if (sideCell == null) {
								// A null slot is covered by a rowspan from a higher row, so the
								// rows above are scanned up to the first row; any cell found there
								// with a left border clears this cell's right border.
								for (int z = i; z > 0; z--) {
									sideRow = (PdfPRow) rows.get(z - 1);
									sideCell = sideRow.getCells()[j + cell.getColspan()];
									// 找到有左边框的单元格则去掉本单元格右边框
									if (sideCell != null && sideCell.getBorderWidthLeft() > 0) {
										cell.setBorderWidthRight(0);
									}
								}
							}
							// 如果右侧有单元格,则看其左边框是否存在
							else {
								if (sideCell.getBorderWidthLeft() > 0) {
									cell.setBorderWidthRight(0);
								}
							}

						}

					}

				}

				// 当前单元格在底部时不需要进行处理
				if (i + cell.getRowspan() < rows.size()) {

					// 如果本单元格底部有线, 检查下方单元格的上边框
					if (cell.getBorderWidthBottom() > 0) {
						// This is the row directly below the last row the cell spans.
						PdfPRow bottomRow = (PdfPRow) rows.get(i + cell.getRowspan());
						PdfPCell[] bottomCells = bottomRow.getCells();
						loop: for (int k = 0; k < bottomCells.length; k++) {
							PdfPCell bottomCell = bottomCells[k];
							if (bottomCell == null) {
								continue;
							}
							// The first non-null cell whose span reaches past column j is the one
							// under this cell's left edge. With bottom cells at 0 (colspan 2) and
							// 2, and j = 1, the test 0 + 2 > 1 picks the first one.
							if ((k + bottomCell.getColspan()) > j) {
								if (bottomCell.getBorderWidthTop() > 0) {
									cell.setBorderWidthBottom(0);
								}
								break loop;
							}
						}
					}
				}

			}
		}
	}

	/**
	 * 获取单元格Phrase
	 * 
	 * @param cell
	 * @return
	 */
	private static Phrase getCellPhrase(Cell cell) throws Exception {
		String value = "";
		// Numeric and formula cells are formatted by POIUtils, while booleans and errors use
		// DataFormatter's display text. Every other type, including the blank cells created above,
		// is read as a string.
		if (cell.getCellType() == Cell.CELL_TYPE_NUMERIC) {
			value = POIUtils.getNumericCellValue(cell);
		} else if (cell.getCellType() == Cell.CELL_TYPE_FORMULA) {
			value = POIUtils.getFormulaCellValue(cell);
		} else if (cell.getCellType() == Cell.CELL_TYPE_BOOLEAN || cell.getCellType() == Cell.CELL_TYPE_ERROR) {
			value = new DataFormatter().formatCellValue(cell);
		} else {
			value = cell.getStringCellValue();
		}

		return new Phrase(value, getCellFont(cell));
	}

	/**
	 * Excel垂直对齐转PDF垂直对齐
	 * 
	 * @param poiVerticalAlignment
	 * @return
	 */
	private static int convertVerticalAlignment(short poiVerticalAlignment) {
		// Any other value falls back to Element.ALIGN_MIDDLE.
		if (poiVerticalAlignment == CellStyle.VERTICAL_BOTTOM) {
			return Element.ALIGN_BOTTOM;
		} else if (poiVerticalAlignment == CellStyle.VERTICAL_CENTER) {
			return Element.ALIGN_MIDDLE;
		} else if (poiVerticalAlignment == CellStyle.VERTICAL_JUSTIFY) {
			// Justify has no vertical counterpart in iText, so it is shown as middle.
			return Element.ALIGN_MIDDLE;
		} else if (poiVerticalAlignment == CellStyle.VERTICAL_TOP) {
			return Element.ALIGN_TOP;
		}
		return Element.ALIGN_MIDDLE;
	}

	/**
	 * 获取PDF HorizontalAlignment
	 * 
	 * @param cell
	 * @return
	 */
	private static int getPdfHorizontalAlignment(Cell cell) {
		short poiHorizontalAlignment = cell.getCellStyle().getAlignment();

		if (poiHorizontalAlignment == CellStyle.ALIGN_CENTER) {
			return Element.ALIGN_CENTER;
		} else if (poiHorizontalAlignment == CellStyle.ALIGN_LEFT) {
			return Element.ALIGN_LEFT;
		} else if (poiHorizontalAlignment == CellStyle.ALIGN_RIGHT) {
			return Element.ALIGN_RIGHT;
		} else if (poiHorizontalAlignment == CellStyle.ALIGN_JUSTIFY) {
			return Element.ALIGN_JUSTIFIED;
		} else {
			// General and unmapped alignments follow Excel's default, with numbers on the right
			// and all other cells on the left; formula cells go left even when their result is
			// numeric.
			if (cell.getCellType() == Cell.CELL_TYPE_NUMERIC)
				return Element.ALIGN_RIGHT;
			else
				return Element.ALIGN_LEFT;
		}
	}

	/**
	 * 获取PDF纸张
	 * 
	 * @param sheet
	 * @return
	 */
	private static Rectangle getPageRectangle(Sheet sheet) {
		// The paper code and orientation come from the sheet's print setup.
		short size = sheet.getPrintSetup().getPaperSize();

		boolean landScape = sheet.getPrintSetup().getLandscape();

		return getPaperRectangle(size, landScape);
	}

	/**
	 * 获取PDF纸张大小
	 * 
	 * @param size
	 * @param landScape
	 * @return
	 */
	private static Rectangle getPaperRectangle(short size, boolean landScape) {
		// rotate() swaps width and height for landscape, and any paper code not listed falls back
		// to A4.
		switch (size) {
		case PrintSetup.A4_PAPERSIZE:
			return landScape ? PageSize.A4.rotate() : PageSize.A4;
		case PrintSetup.A3_PAPERSIZE:
			return landScape ? PageSize.A3.rotate() : PageSize.A3;
		case PrintSetup.A5_PAPERSIZE:
			return landScape ? PageSize.A5.rotate() : PageSize.A5;
		case PrintSetup.B4_PAPERSIZE:
			return landScape ? PageSize.B4.rotate() : PageSize.B4;
		case PrintSetup.B5_PAPERSIZE:
			return landScape ? PageSize.B5.rotate() : PageSize.B5;
		case PrintSetup.LETTER_PAPERSIZE:
			return landScape ? PageSize.LETTER.rotate() : PageSize.LETTER;
		case 10:
			return landScape ? PageSize.A4.rotate() : PageSize.A4;
		case 75:
			return landScape ? PageSize.LETTER : PageSize.LETTER.rotate();
		case 77:
			return landScape ? PageSize.A4 : PageSize.A4.rotate();
		default:
			return landScape ? PageSize.A4.rotate() : PageSize.A4;
		}
	}

	private static Font getCellFont(Cell cell) throws Exception {
		short fontIndex = cell.getCellStyle().getFontIndex();
		// The style holds only a font index, which is resolved through the workbook's font table.
		org.apache.poi.ss.usermodel.Font poiFont = cell.getSheet().getWorkbook().getFontAt(fontIndex);

		// 字体
		Font font = PDFUtils.getFont(poiFont.getFontName());

		// 字号
		font.setSize(applyPrintScale(cell.getSheet(), poiFont.getFontHeightInPoints()));

		// 粗斜体
		if (poiFont.getBoldweight() == org.apache.poi.ss.usermodel.Font.BOLDWEIGHT_BOLD && poiFont.getItalic()) {
			// Bold is recognised only at the exact BOLDWEIGHT_BOLD weight; a font that is neither
			// bold nor italic keeps the style PDFUtils gave it.
			font.setStyle(Font.BOLDITALIC);
		} else if (poiFont.getBoldweight() == org.apache.poi.ss.usermodel.Font.BOLDWEIGHT_BOLD) {
			font.setStyle(Font.BOLD);
		} else if (poiFont.getItalic()) {
			font.setStyle(Font.ITALIC);
		}

		// 颜色
		int colorIndex = poiFont.getColor();
		// Only colour indexes found in the HSSF palette are mapped; any other index leaves the
		// font's default colour in place.
		HSSFColor color = (HSSFColor) HSSFColor.getIndexHash().get(colorIndex);
		if (color != null) {
			int[] rbg = POIUtils.getColorRGB(color);
			font.setColor(new BaseColor(rbg[0], rbg[1], rbg[2]));
		}

		// 下划线
		FontUnderline underline = FontUnderline.valueOf(poiFont.getUnderline());
		// Only single underline is carried over; other underline kinds are ignored.
		if (underline == FontUnderline.SINGLE) {
			String ulString = Font.FontStyle.UNDERLINE.getValue();
			font.setStyle(ulString);
		}

		return font;
	}

	/**
	 * POI单元格边框样式转PDF
	 * 
	 * @param pdfCell
	 * @param poiCell
	 */
	private static void applyBorderStyle(PdfPCell pdfCell, Cell poiCell) {
		// 单元格样式
		CellStyle cellStyle = poiCell.getCellStyle();

		// The workbook is needed to resolve the indexed border colours into RGB.
		Workbook workbook = poiCell.getSheet().getWorkbook();

		// 左单元格边框颜色
		pdfCell.setBorderColorLeft(new BaseColor(POIUtils.getBorderRBG(workbook, cellStyle.getLeftBorderColor())));

		// 右单元格边框颜色
		pdfCell.setBorderColorRight(new BaseColor(POIUtils.getBorderRBG(workbook, cellStyle.getRightBorderColor())));

		// 上单元格边框颜色
		pdfCell.setBorderColorTop(new BaseColor(POIUtils.getBorderRBG(workbook, cellStyle.getTopBorderColor())));

		// 下单元格边框颜色
		pdfCell.setBorderColorBottom(new BaseColor(POIUtils.getBorderRBG(workbook, cellStyle.getBottomBorderColor())));

		// 左单元格边框形状
		float borderWidthLeft = getBorderWidth(cellStyle.getBorderLeft());
		// Widths come from getBorderWidth, where 0 means no line; collapseBorders relies on that
		// when it treats a side of width 0 as absent.
		pdfCell.setBorderWidthLeft(borderWidthLeft);

		// 右单元格边框形状
		float borderWidthRight = getBorderWidth(cellStyle.getBorderRight());
		pdfCell.setBorderWidthRight(borderWidthRight);

		// 上单元格边框形状
		float borderWidthTop = getBorderWidth(cellStyle.getBorderTop());
		pdfCell.setBorderWidthTop(borderWidthTop);

		// 下单元格边框形状
		float borderWidthBottom = getBorderWidth(cellStyle.getBorderBottom());
		pdfCell.setBorderWidthBottom(borderWidthBottom);
	}

	/**
	 * 单元格边框形状
	 * 
	 * @param borderType
	 * @return
	 */
	private static float getBorderWidth(short borderType) {
		// Every line style draws as a plain 0.5-point line whatever its dash or double pattern,
		// thick draws as 1 point, and none or any unknown code draws nothing.
		switch (borderType) {
		case CellStyle.BORDER_THIN:
		case CellStyle.BORDER_MEDIUM:
		case CellStyle.BORDER_DASHED:
		case CellStyle.BORDER_DOTTED:
		case CellStyle.BORDER_HAIR:
		case CellStyle.BORDER_DOUBLE:
		case CellStyle.BORDER_MEDIUM_DASHED:
		case CellStyle.BORDER_DASH_DOT:
		case CellStyle.BORDER_MEDIUM_DASH_DOT:
		case CellStyle.BORDER_DASH_DOT_DOT:
		case CellStyle.BORDER_MEDIUM_DASH_DOT_DOT:
		case CellStyle.BORDER_SLANTED_DASH_DOT:
			return 0.5f;
		case CellStyle.BORDER_NONE:
			return 0f;
		case CellStyle.BORDER_THICK:
			return 1f;
		default:
			return 0f;
		}
	}

	/**
	 * 单位由Inches转为Point
	 * 
	 * @param inches
	 * @return
	 */
	private static float inchesToPoints(double inches) {
		// There are 72 points per inch, so a margin of 0.7 inches becomes 50.4 points.
		return (float) inches * 72;
	}

	/**
	 * 应用Excel的打印缩放比例
	 * 
	 * @param sheet
	 * @param source
	 * @return
	 */
	private static float applyPrintScale(Sheet sheet, float source) {
		// 以%为单位
		short scale = sheet.getPrintSetup().getScale();

		// The scale is a percentage, so a 15-point row at 80% becomes 12 points; it is read from
		// the sheet passed in on each call.
		float target = source * scale / 100;
		return target;
	}

}
