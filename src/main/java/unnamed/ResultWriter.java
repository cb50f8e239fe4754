/*
 * Records one test outcome in the six result columns P to U of the test's row: total runs, pass,
 * fail, error, latest run time and latest status. The target is either a Google Sheets spreadsheet
 * or an in-memory Apache POI workbook. writeTestResult picks the target from the context's mode.
 * For Sheets it writes a fresh six-value row through SheetsWriter when the total-runs cell is
 * empty, and otherwise reads, increments and rewrites that row. For a workbook it adds headers to
 * row 0 on first use, then initializes or increments the cells in place. Outcome codes 1, 2 and 3
 * mean pass, fail and error.
 */
package unnamed;

import com.google.api.services.sheets.v4.model.Sheet;
import com.google.api.services.sheets.v4.model.Spreadsheet;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class ResultWriter {

    /**
     * Public counter that TestFileRunner raises by one just before saving a workbook and lowers
     * right after the save; nothing in this class changes it.
     */
    public static int runningWriteCount = 0;

    /**
     * Fixed layout of the result block: index is the zero-based column number and columnLetter the
     * matching letter, so P, the 16th letter, is index 15. The outcome codes rely on this order:
     * TOTAL_RUNS.index + outcome gives PASS for 1 (16), FAIL for 2 (17) and ERROR for 3 (18).
     */
    enum ResultColumn {
        TOTAL_RUNS("Total Runs", 15, "P"),
        PASS("Pass", 16, "Q"),
        FAIL("Fail", 17, "R"),
        ERROR("Error", 18, "S"),
        LATEST_RUN("Latest Run", 19, "T"),
        LATEST_RUN_STATUS("Latest Run Status", 20, "U");

        String label;
        int index;
        String columnLetter;
        ResultColumn(String label, int index, String columnLetter) {
            this.label = label;
            this.index = index;
            this.columnLetter = columnLetter;
        }
    }

    /**
     * Static and synchronized, so calls from the parallel test threads in TestFileRunner update
     * results one at a time. Returns without writing once the reporter is stopped. Failures are
     * logged through the reporter and never thrown. In Sheets mode the call ends in that branch on
     * success or failure, so the workbook path never runs as a fallback.
     */
    public static synchronized void writeTestResult(TestContext testContext, Reporter reporter, int outcome) {
        if (reporter.isStopped()) {
            return;
        }

        // Sheet values are a list of rows, each a list of cell values, indexed from zero. The
        // context's row index is one-based, hence the -1 below.
        List<List<Object>> existingSheetValues = testContext.getSheetValues();

        try {
            if (testContext.getMode().isSheets()) {
                Spreadsheet spreadsheet = testContext.getSpreadsheet();
                Sheet sheet = testContext.getSheet();

                //check if initialization needs to be done
                String cellValue;
                // A row with fewer than 21 entries cannot reach column U (index 20), so its result
                // block is treated as empty and gets initialized.
                if (existingSheetValues.get(testContext.getRowIndex()-1).size() >= 21) {
                    try {
                        cellValue = RowReader.cellAt(
                                existingSheetValues.get(testContext.getRowIndex() - 1),
                                ResultColumn.TOTAL_RUNS.index
                        );
                    } catch (Exception e) {
                        reporter.logError("ERROR while reading test management data. File = "
                                + spreadsheet.getProperties().getTitle() + " Sheet = "
                                + sheet.getProperties().getTitle() + ". Skipping test data update... "
                                + e.toString());
                        return;
                    }
                } else {
                    cellValue = null;
                }

                //initialize run data or skip if unable to access sheet
                if (cellValue == null || cellValue.length() == 0) {
                    List<Object> newTestManagementData = buildResultValues(testContext, outcome);
                    try {
                        SheetsWriter.writeValues(
                                testContext.getCellData(),
                                sheet.getProperties().getTitle(),
                                ResultColumn.TOTAL_RUNS.columnLetter + testContext.getRowIndex(),
                                ResultColumn.LATEST_RUN_STATUS.columnLetter + testContext.getRowIndex(),
                                Collections.singletonList(newTestManagementData)
                        );
                    } catch (Exception e) {
                        reporter.logError("ERROR while writing test management data. File = "
                                + spreadsheet.getProperties().getTitle() + " Sheet = "
                                + sheet.getProperties().getTitle() + ". Skipping test data update..."
                                + e.toString());
                        return;
                    }

                } else {
                    //increment run data or skip if unable to access sheet
                    try {
                        // Reached only when the row already holds at least 21 entries, which the
                        // subList range 15 to 20 in updateResultRow needs.
                        updateResultRow(testContext, reporter, outcome);
                    } catch (Exception e) {
                        reporter.logError("ERROR while updating test management data. File = "
                                + spreadsheet.getProperties().getTitle() + " Sheet = "
                                + sheet.getProperties().getTitle() + ". Skipping test data update..."
                                + e.toString());
                    }
                }
                // The Sheets path ends here in every case, so the workbook code below runs only in
                // other modes.
                return;
            }
        } catch (Exception e) {
            reporter.logError("ERROR while writing data to test file: " + e.toString());
            return;
        }

        try {
            XSSFWorkbook workbook = testContext.getWorkbook();
            XSSFSheet sheet = testContext.getXssfSheet();
            // POI rows are zero-based, so the one-based context row index is reduced by one.
            Row testRow = SheetUtils.getRow(sheet, testContext.getRowIndex() - 1);

            // The headers go into row 0 only while its total-runs cell is still empty, so they are
            // written once per sheet.
            if (
                    SheetUtils.readCell(sheet, 0, ResultColumn.TOTAL_RUNS.index).length() == 0
            ) {
                writeColumnHeaders(workbook, sheet);
            }

            if (
                    SheetUtils.readText(testRow, ResultColumn.TOTAL_RUNS.index).length() == 0
            ) {
                initializeResultRow(workbook, testRow, outcome);
            } else {
                // Each repeat run adds one to the total and then to the outcome's column; outcome
                // 2 moves the index to 17, the Fail count.
                incrementCellCount(SheetUtils.getCell(testRow, ResultColumn.TOTAL_RUNS.index));
                Cell cell = SheetUtils.getCell(testRow, ResultColumn.TOTAL_RUNS.index + outcome);
                incrementCellCount(cell);

                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
                java.util.Date date = new java.util.Date();
                SheetUtils.getCell(testRow, ResultColumn.LATEST_RUN.index).setCellValue(dateFormat.format(date));

                Cell statusCell = SheetUtils.getCell(testRow, ResultColumn.LATEST_RUN_STATUS.index);
                // Any outcome other than 1 or 2 is shown as ERROR in red.
                if (outcome == 1) {
                    SheetUtils.setCellColor(workbook, statusCell, IndexedColors.GREEN);
                    statusCell.setCellValue("Pass");
                } else if (outcome == 2) {
                    SheetUtils.setCellColor(workbook, statusCell, IndexedColors.RED);
                    statusCell.setCellValue("Fail");
                } else {
                    SheetUtils.setCellColor(workbook, statusCell, IndexedColors.RED);
                    statusCell.setCellValue("ERROR");
                }
            }
        } catch (Exception e) {
            reporter.logError("ERROR while writing data to test file: " + e.toString());
        }
    }

    /**
     * Reads the cell as text and parses it, so a value shown as "3.0" becomes 4. A non-numeric
     * cell throws NumberFormatException, which writeTestResult catches and logs.
     */
    private static void incrementCellCount(Cell cell) {
        double existingValue = Double.parseDouble(SheetUtils.readCell(cell));
        cell.setCellValue((int) existingValue + 1);
    }

    /**
     * Sets all three counters to zero first, then overwrites the outcome's column with 1. Outcome
     * 1 therefore leaves Total 1, Pass 1, Fail 0, Error 0. The outcome must be 1 to 3 for that
     * column to be one of the counters.
     */
    private static void initializeResultRow(XSSFWorkbook workbook, Row row, int outcome) {
        Cell totalRunCell = SheetUtils.getCell(row, ResultColumn.TOTAL_RUNS.index);
        totalRunCell.setCellValue(1.0);

        Cell passCell = SheetUtils.getCell(row, ResultColumn.PASS.index);
        passCell.setCellValue(0.0);

        Cell failCell = SheetUtils.getCell(row, ResultColumn.FAIL.index);
        failCell.setCellValue(0.0);

        Cell errorCell = SheetUtils.getCell(row, ResultColumn.ERROR.index);
        errorCell.setCellValue(0.0);

        Cell outcomeCell = SheetUtils.getCell(row, ResultColumn.TOTAL_RUNS.index + outcome);
        outcomeCell.setCellValue(1.0);

        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        java.util.Date date = new java.util.Date();
        SheetUtils.getCell(row, ResultColumn.LATEST_RUN.index).setCellValue(dateFormat.format(date));

        Cell statusCell = SheetUtils.getCell(row, ResultColumn.LATEST_RUN_STATUS.index);
        if (outcome == 1) {
            SheetUtils.setCellColor(workbook, statusCell, IndexedColors.GREEN);
            statusCell.setCellValue("Pass");
        } else if (outcome == 2) {
            SheetUtils.setCellColor(workbook, statusCell, IndexedColors.RED);
            statusCell.setCellValue("Fail");
        } else {
            SheetUtils.setCellColor(workbook, statusCell, IndexedColors.RED);
            statusCell.setCellValue("ERROR");
        }
    }

    /**
     * Builds the six first-run values in column order P to U: total 1, a single 1 in the pass,
     * fail or error slot for outcome 1, 2 or 3, then the current time and the status text. An
     * outcome outside 1 to 3 gives zero in all three counters but the status ERROR.
     */
    private static List<Object> buildResultValues(TestContext testContext, int outcome) {
        List<Object> result = new ArrayList<>();
        int passed = 0;
        int failed = 0;
        int error = 0;
        if (outcome == 1) {
            passed = 1;
        } else if (outcome == 2) {
            failed = 1;
        } else if (outcome == 3) {
            error = 1;
        }

        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        java.util.Date date = new java.util.Date();
        String status = outcome == 1 ? "Pass" : outcome == 2 ? "Fail" : "ERROR";

        result.add(1);
        result.add(passed);
        result.add(failed);
        result.add(error);
        result.add(dateFormat.format(date));
        result.add(status);

        return result;
    }

    /**
     * Re-reads the sheet values and copies the test row. It narrows the copy to indices 15 to 20:
     * six entries, with position 0 the total and positions 1 to 3 the pass, fail and error counts.
     * It then increments the total and the outcome's count, refreshes time and status, and writes
     * the six values back to P to U of the same row. Read and write failures are logged rather
     * than thrown.
     */
    private static void updateResultRow(TestContext testContext, Reporter reporter, int outcome) {
        Spreadsheet spreadsheet = testContext.getSpreadsheet();
        Sheet sheet = testContext.getSheet();
        List<List<Object>> allValues;
        try {
            allValues = testContext.getSheetValues();
        } catch (Exception e) {
            reporter.logError("ERROR getting existing test data. File = "
                    + spreadsheet.getProperties().getTitle() + " Sheet = "
                    + sheet.getProperties().getTitle() + ". Skipping data write..."
            );
            return;
        }
        if (allValues == null || allValues.size() < testContext.getRowIndex() || allValues.get(testContext.getRowIndex()-1) == null) {
            buildResultValues(testContext, outcome);
        } else {
            // Copying keeps the cached sheet values themselves unchanged; subList is a view over
            // the copy, so the set calls below work on it.
            List<Object> testManagementDataRow = new ArrayList<>(allValues.get(testContext.getRowIndex()-1)).subList(
                    ResultColumn.TOTAL_RUNS.index,
                    ResultColumn.LATEST_RUN_STATUS.index+1
            );
            incrementValue(testManagementDataRow, 0);
            incrementValue(testManagementDataRow, outcome);
            // Positions 4 and 5 of the six-entry view are LATEST_RUN and LATEST_RUN_STATUS.
            testManagementDataRow.set(4, new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new java.util.Date()));
            testManagementDataRow.set(5, outcome == 1 ? "Pass" : outcome == 2 ? "Fail" : "ERROR");
            try {
                SheetsWriter.writeValues(
                        testContext.getCellData(),
                        sheet.getProperties().getTitle(),
                        ResultColumn.TOTAL_RUNS.columnLetter + testContext.getRowIndex(),
                        ResultColumn.LATEST_RUN_STATUS.columnLetter + testContext.getRowIndex(),
                        Collections.singletonList(testManagementDataRow)
                );
            } catch (Exception e) {
                reporter.logError("ERROR while updating data values for File = "
                        + spreadsheet.getProperties().getTitle() + " Sheet = "
                        + sheet.getProperties().getTitle() + " Test = " + testContext.getTestName()
                );
            }
        }
    }

    /**
     * Sheet values may arrive as strings or numbers, so the value is parsed from its text and
     * stored back as a double: "4" becomes 5.0.
     */
    private static void incrementValue(List<Object> row, int columnIndex) {
        Object cellValueObj = row.get(columnIndex);
        if (cellValueObj == null) {
            row.set(columnIndex, 0);
            return;
        }
        double existingValue = Double.parseDouble(cellValueObj.toString());
        row.set(columnIndex, existingValue + 1);
    }

    /**
     * Writes each column's label into row 0 at its index with the header style, then sizes the
     * column to fit.
     */
    private static void writeColumnHeaders(XSSFWorkbook workbook, XSSFSheet sheet) {
        Row headerRow = SheetUtils.getRow(sheet, 0);
        for (ResultColumn column : ResultColumn.values()) {
            Cell cell = SheetUtils.getCell(headerRow, column.index);
            cell.setCellValue(column.label);
            SheetUtils.applyHeaderStyle(workbook, cell);
            sheet.autoSizeColumn(column.index);
        }
    }
}
