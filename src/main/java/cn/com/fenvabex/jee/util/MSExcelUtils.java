/*
 * Renders every sheet of a workbook, loaded by WorkbookFactory from either xls or xlsx, as a div
 * holding the escaped sheet name and an HTML table. Rows absent from the sheet and cells absent
 * from a row are skipped, so a gap shifts later cells left. String cells are escaped, numeric
 * cells are written as a Java double (3 becomes "3.0"), and any other cell type gives an empty td.
 * Row and cell style attributes come from getStyle. Null input returns null.
 */
package cn.com.fenvabex.jee.util;

import java.io.FileInputStream;
import java.io.InputStream;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.xssf.model.ThemesTable;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class MSExcelUtils {

	private static String	getStyle(CellStyle style, ThemesTable themesTable) {
		return "";
	}

	private static String escapeHtml(String s) {
		if (s == null)
			return null;
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char ch = s.charAt(i);
			switch (ch) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&#39;"); break;
			default: sb.append(ch);
			}
		}
		return sb.toString();
	}

	public static String toCleanHtml(InputStream input) throws Exception {
		if(input!=null) {
			Workbook book = WorkbookFactory.create(input);
			if(book!=null) {
				ThemesTable themesTable = null;
				// A theme table exists only for XSSF workbooks; for .xls it stays null.
				if(book instanceof XSSFWorkbook) {
					themesTable = ((XSSFWorkbook)book).getTheme();
				}
				StringBuffer sb = new StringBuffer();
				sb.append("<div class='ui-content'>\n");
				int count = book.getNumberOfSheets();
				for(int i=0;i<count;i++) {
					Sheet sheet = book.getSheetAt(i);
					sb.append("<div class='ui-xls-sheet'>\n");
					sb.append("<h2 class='ui-xls-sheet-name'>" + escapeHtml(sheet.getSheetName()) + "</h2>\n");
					sb.append("<table>\n");
					int last = sheet.getLastRowNum();
					// getLastRowNum() is the index of the last row, so it is included
					for(int j=0;j<=last;j++) {
						Row row = sheet.getRow(j);
						if(row!=null) {
							sb.append("<tr style='" + getStyle(row.getRowStyle(), themesTable) + "'>\n");
							short cellNum = row.getLastCellNum();
							// getLastCellNum is one past the last cell index, hence the strict
							// bound. For example, cells at 2 and 5 give first 2 and last 6, so m
							// runs 2 through 5.
							for(short m=row.getFirstCellNum();m<cellNum;m++) {
								Cell cell = row.getCell(m);;
								if(cell!=null) {
									sb.append("<td style='" + getStyle(cell.getCellStyle(), themesTable) + "'>");
									if(cell.getCellType()==Cell.CELL_TYPE_STRING) {
										sb.append(escapeHtml(cell.getStringCellValue()));
									}else if(cell.getCellType()==Cell.CELL_TYPE_NUMERIC) {
										sb.append(cell.getNumericCellValue());
									}
									sb.append("</td>\n");
								}
							}
							sb.append("</tr>\n");
						}
					}
					sb.append("</table>\n");
					sb.append("</div>\n");
				}
				sb.append("</div>\n");
				return sb.toString();
			}
		}
		return null;
	}
	
	public static void main(String[] args) throws Exception {
		FileInputStream input = new FileInputStream("/documents/my_docs/示例项目工作量评估.xlsx");
		String result = MSExcelUtils.toCleanHtml(input);
		System.out.println(result);
		input.close();
	}

}
