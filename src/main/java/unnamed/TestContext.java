/*
 * Carries one test row from the runner to the keyword check and the reporter: the row's cells, its
 * ApiRequest, the TestRun it counts into, and the workbook or spreadsheet it came from. The
 * constructor that is called fixes a Mode, and the Mode decides which source fields are set.
 * getSheetName and getRecordId read whichever fields that Mode set.
 */
package unnamed;

import com.google.api.services.sheets.v4.model.Sheet;
import com.google.api.services.sheets.v4.model.Spreadsheet;
import com.google.api.services.sheets.v4.model.ValueRange;

import java.util.List;

import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * One test row as it runs: where it stands in its workbook or spreadsheet, its cells and the
 * request it checks.
 */
public class TestContext {

    /**
     * EXCEL contexts hold the POI workbook and sheet; SHEETS contexts hold the Google spreadsheet,
     * its sheet, its values and the pending cellData.
     */
    enum Mode {
        EXCEL, SHEETS;

        boolean isSheets() {
            return this == SHEETS;
        }
    }

    private final Mode mode;
    private final String fileName;
    /**
     * These fields are not final because each public constructor sets only its own mode's fields
     * after delegating. The other mode's fields stay null, so their getters return null.
     */
    private XSSFWorkbook workbook;
    private XSSFSheet xssfSheet;
    private Spreadsheet spreadsheet;
    private Sheet sheet;
    private List<List<Object>> sheetValues;
    private List<ValueRange> cellData;
    private final int rowIndex;
    private final ApiRequest request;
    private final String testName;
    private final String requestName;
    private final String keyword;
    private final String rightSide;
    private final String dataName;
    /**
     * Shared by every context of the same file's run, so its atomic counters collect the failures
     * and errors that Reporter.record and logTestError count.
     */
    private final TestRun testRun;

    /** A row of an Excel workbook; rowIndex is one-based. */
    public TestContext(String fileName, XSSFWorkbook workbook, XSSFSheet xssfSheet, int rowIndex, ApiRequest request,
                       String testName, String requestName, String keyword, String rightSide, String dataName,
                       String target, boolean skip, RunConfig config, TestRun testRun) {
        this(Mode.EXCEL, fileName, rowIndex, request, testName, requestName, keyword, rightSide, dataName, testRun);
        this.workbook = workbook;
        this.xssfSheet = xssfSheet;
    }

    /** A row of a Google spreadsheet; cellData gathers the results that are written back in one batch. */
    public TestContext(String fileName, Spreadsheet spreadsheet, Sheet sheet, List<List<Object>> sheetValues,
                       List<ValueRange> cellData, int rowIndex, ApiRequest request, String testName,
                       String requestName, String keyword, String rightSide, String dataName, String target,
                       boolean skip, RunConfig config, TestRun testRun) {
        this(Mode.SHEETS, fileName, rowIndex, request, testName, requestName, keyword, rightSide, dataName, testRun);
        this.spreadsheet = spreadsheet;
        this.sheet = sheet;
        this.sheetValues = sheetValues;
        // Kept by reference, so every context of one spreadsheet can add to the same list that
        // SheetsWriter.writeValues locks and writeBack sends.
        this.cellData = cellData;
    }

    private TestContext(Mode mode, String fileName, int rowIndex, ApiRequest request, String testName,
                        String requestName, String keyword, String rightSide, String dataName, TestRun testRun) {
        this.mode = mode;
        this.fileName = fileName;
        this.rowIndex = rowIndex;
        this.request = request;
        this.testName = testName;
        this.requestName = requestName;
        this.keyword = keyword;
        this.rightSide = rightSide;
        this.dataName = dataName;
        this.testRun = testRun;
    }

    public Mode getMode() {
        return mode;
    }

    public XSSFWorkbook getWorkbook() {
        return workbook;
    }

    public XSSFSheet getXssfSheet() {
        return xssfSheet;
    }

    public Spreadsheet getSpreadsheet() {
        return spreadsheet;
    }

    public Sheet getSheet() {
        return sheet;
    }

    public String getSheetName() {
        // Takes the title from the Google sheet's properties or from the POI sheet, by mode. It
        // therefore needs the sheet object of the context's own mode.
        return mode.isSheets() ? sheet.getProperties().getTitle() : xssfSheet.getSheetName();
    }

    public List<List<Object>> getSheetValues() {
        return sheetValues;
    }

    /** The pending value ranges of the spreadsheet, sent by SheetsWriter.writeBack. */
    public List<ValueRange> getCellData() {
        return cellData;
    }

    public int getRowIndex() {
        return rowIndex;
    }

    public ApiRequest getRequest() {
        return request;
    }

    public String getTestName() {
        return testName;
    }

    public String getRequestName() {
        return requestName;
    }

    public String getKeyword() {
        return keyword;
    }

    public String getRightSide() {
        return rightSide;
    }

    public String getDataName() {
        return dataName;
    }

    public TestRun getTestRun() {
        return testRun;
    }

    /** File, sheet and row, plus the test name when there is one. */
    public String getRecordId() {
        // For example, file "loop", sheet "Loop Tests", row 3 and a test name give "loop / Loop
        // Tests / row 3: " followed by the name. An empty test name drops the colon part, and
        // testName must not be null because isEmpty is called on it.
        return fileName + " / " + getSheetName() + " / row " + rowIndex + (testName.isEmpty() ? "" : ": " + testName);
    }
}
