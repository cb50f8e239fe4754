package unnamed;

import java.util.List;

/**
 * Reads the cell values of one Google Sheets row; the API leaves trailing blank cells out.
 */
public class RowReader {

    public static String cellAt(List<Object> row, int col) {
        if (row == null || col >= row.size() || row.get(col) == null) {
            return "";
        }
        return row.get(col).toString();
    }
}
