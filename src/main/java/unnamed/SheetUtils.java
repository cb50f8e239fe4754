package unnamed;

import java.util.ArrayList;
import java.util.List;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;

/**
 * Reads and writes the cells of an Excel test workbook.
 */
public class SheetUtils {

    /** The row at that index, created when absent. */
    public static Row getRow(Sheet sheet, int rowIndex) {
        Row row = sheet.getRow(rowIndex);
        return row != null ? row : sheet.createRow(rowIndex);
    }

    /** The cell at that index, created when absent. */
    public static Cell getCell(Row row, int col) {
        Cell cell = row.getCell(col);
        return cell != null ? cell : row.createCell(col);
    }

    public static String readText(Row row, int col) {
        return readCell(row.getCell(col));
    }

    public static String readCell(Sheet sheet, int rowIndex, int col) {
        Row row = sheet.getRow(rowIndex);
        return row == null ? "" : readCell(row.getCell(col));
    }

    /** The cell's text as the sheet shows it, "" when absent; a formula gives its value. */
    public static String readCell(Cell cell) {
        if (cell == null) {
            return "";
        }
        DataFormatter formatter = new DataFormatter();
        formatter.setUseCachedValuesForFormulaCells(true);
        return formatter.formatCellValue(cell);
    }

    /** The number of rows from row 0 up to the first blank cell in that column. */
    public static int getRowCount(Sheet sheet, int col) {
        int count = 0;
        while (!readCell(sheet, count, col).isEmpty()) {
            count++;
        }
        return count;
    }

    /** " (a, b, ...)": the row's cells up to the first blank one. */
    public static String describeRow(Row row) {
        List<String> values = new ArrayList<>();
        for (int col = 0; !readText(row, col).isEmpty(); col++) {
            values.add(readText(row, col));
        }
        return " (" + String.join(", ", values) + ")";
    }

    public static void setCellColor(Workbook workbook, Cell cell, IndexedColors color) {
        CellStyle style = workbook.createCellStyle();
        style.setFillForegroundColor(color.getIndex());
        style.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        cell.setCellStyle(style);
    }

    public static void applyHeaderStyle(Workbook workbook, Cell cell) {
        Font font = workbook.createFont();
        font.setBold(true);
        CellStyle style = workbook.createCellStyle();
        style.setFont(font);
        cell.setCellStyle(style);
    }
}
