/*
 * Runs each spreadsheet in a configured Drive folder as a file of HTTP API tests. The first
 * sheet's rows become requests, which are sent through REST Assured and stored by name in
 * requestsByName. Further sheets hold test rows that look up a request by name and apply the
 * keyword action from ActionRegistry to its response. When the second sheet's title contains
 * "looptests", runLoopSpreadsheet reruns that test sheet once per row of a third data sheet,
 * filling "Column N" cells from that row. All request rows are sent before any test row runs,
 * because tests read the shared map. Per-file results gather in cellData and are written back
 * after the file when saving is on. In parallel mode rows run on parallel streams, with locks on
 * the map and on each response.
 */
package unnamed;

import com.google.api.services.sheets.v4.model.Sheet;
import com.google.api.services.sheets.v4.model.Spreadsheet;
import com.google.api.services.sheets.v4.model.ValueRange;

import io.restassured.RestAssured;
import io.restassured.response.Response;
import io.restassured.specification.RequestSpecification;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SheetTestRunner {

    private static boolean initialized = false;
    private final Reporter reporter;
    private final RunConfig config;
    /**
     * Filled by runRequestRow and read by test rows; a later row with the same request name
     * replaces the earlier entry, and the map is never cleared between files.
     */
    private final Map<String, ApiRequest> requestsByName;
    /**
     * Set once by the constructor from the Drive folder; runAll iterates it in order.
     */
    private List<String> spreadsheetIds;

    // Trial mode caps: at most 10 requests, 10 tests, 2 test files and 3 sheets per file.
    private static final int TRIAL_REQUEST_LIMIT = 10;
    private static final int TRIAL_TEST_LIMIT = 10;
    /**
     * Compared against the sheet index, so indexes 1 and 2 run as test sheets and index 3 or above
     * stops the file.
     */
    private static final int TRIAL_SHEET_LIMIT = 3;    // request sheet plus two test sheets
    private static final int TRIAL_FILE_LIMIT = 2;

    /**
     * SheetsWriter.init must run before the Drive read below; a failure to list the folder is
     * logged as fatal rather than thrown.
     */
    public SheetTestRunner(Reporter reporter, RunConfig config) {
        this.reporter = reporter;
        this.config = config;
        this.requestsByName = new HashMap<>();
        SheetsWriter.init(reporter, config);
        try {
            spreadsheetIds = SheetsWriter.readSpreadsheetIds(config.getDriveFolder());
        } catch (Exception e) {
            reporter.logFatal("FATAL DRIVE ERROR: " + e.toString());
        }
    }

    public void runAll() {
        int filesRun = 0;
        for (String id : spreadsheetIds) {
            // filesRun is only incremented after a file has run and its results have been handled,
            // so a file that fails to load does not count. For example, if the first ID fails to
            // load, the next two files can still run under trial mode.
            if (TrialMode.active && filesRun >= TRIAL_FILE_LIMIT) {
                System.out.println(">>> Trial version does not support more than 2 test files. Please contact ExampleCorp to license and support the development of our codeless automation framework");
                reporter.logError("Trial version does not support more than 2 test files. Please contact ExampleCorp to license and support the development of our codeless automation framework");
                break;
            }
            Spreadsheet spreadsheet;
            try {
                spreadsheet = SheetsWriter.getSpreadsheet(id);
            } catch (Exception e) {
                reporter.logError("ERROR getting spreadsheet with ID = " + id + ": " + e.toString());
                continue;
            }
            String fileTitle = spreadsheet.getProperties().getTitle();
            System.out.println(">>> Starting " + fileTitle + " test...");
            try {
                // Each file gets its own TestRun with a fresh run ID, and its own cellData list
                // that collects every result cell written during the file.
                TestRun testRun = new TestRun(reporter, config, fileTitle, reporter.nextRunId());
                List<ValueRange> cellData = new ArrayList<>();
                long fileStartMillis = System.currentTimeMillis();
                runSpreadsheet(testRun, spreadsheet, cellData, fileTitle);
                if (testRun.isTimed()) {
                    testRun.recordTime(fileTitle, System.currentTimeMillis() - fileStartMillis);
                }
                // The summary is written whenever saving is on, even in a dry run; the sheet
                // write-back below additionally requires a real run.
                if (config.isSaveResults()) {
                    reporter.writeSummary(testRun.getFileName(), testRun.getTotal());
                }
                if (!reporter.isDryRun() && config.isSaveResults()) {
                    try {
                        // The counter is incremented before writeBack and decremented afterwards
                        // whether or not writeBack threw, because the catch does not rethrow.
                        ResultWriter.runningWriteCount++;
                        SheetsWriter.writeBack(spreadsheet, cellData);
                    } catch (Exception e) {
                        reporter.logError("ERROR writing back to google sheets: " + e.toString());
                    }
                    ResultWriter.runningWriteCount--;
                }
                filesRun++;
                reporter.reportRun(testRun, fileTitle);
            } catch (Exception e) {
                e.printStackTrace();
                reporter.logError("ERROR while running file " + fileTitle + ": " + e.toString());
            }
        }
        // Called once, after every listed file has been attempted or the trial file cap has
        // stopped the loop.
        reporter.finish();
    }

    /**
     * Runs a single spreadsheet: the request sheet first, then the test sheets or the loop sheets.
     */
    private void runSpreadsheet(TestRun testRun, Spreadsheet spreadsheet, List<ValueRange> cellData, String fileLabel) {
        List<ValueRange> tabs;
        try {
            // One value range per sheet; index 0 is treated as the request sheet and row 0 of each
            // range as its header.
            tabs = SheetsWriter.getSheetValues(spreadsheet);
        } catch (Exception e) {
            reporter.logError("ERROR getting values for File = " + fileLabel + ": " + e.toString());
            return;
        }

        List<List<Object>> requestSheetValues = tabs.get(0).getValues();
        // Header cells stop at the first blank or "end" cell, so only columns before it are read
        // from each request row.
        List<String> requestFields = readHeaders(requestSheetValues);
        int requestFieldCount = requestFields.size();
        // The count includes the header row, so data rows are 1 to rowCount-1.
        int rowCount = SheetsWriter.countRows(requestSheetValues, 0);
        String requestSheetName = spreadsheet.getSheets().get(0).getProperties().getTitle();

        // The header drives column mapping, then one ApiRequest per data row.
        if (config.isParallel()) {
            // Each request row is fetched concurrently; map mutations are synchronized inside runRequestRow.
            rowIndexes(rowCount).parallelStream().forEach(rowIndex ->
                    runRequestRow(rowIndex, testRun, requestSheetValues, requestFields, requestFieldCount, fileLabel, requestSheetName));
            // Advances once for the whole batch to the same position the sequential loop reaches.
            // For example, with rowCount 5 rows 1 to 4 run, and advanceTo(4) matches four
            // advance() calls.
            testRun.advanceTo(rowCount - 1);
        } else {
            for (int rowIndex = 1; rowIndex < rowCount; rowIndex++) {
                runRequestRow(rowIndex, testRun, requestSheetValues, requestFields, requestFieldCount, fileLabel, requestSheetName);
                testRun.advance();
            }
        }

        // If the workbook carries a second "loop tests" tab, it owns the test and data sheets.
        if (spreadsheet.getSheets().size() > 1
                && spreadsheet.getSheets().get(1).getProperties().getTitle().replace(" ", "").toLowerCase().contains("looptests")) {
            runLoopSpreadsheet(testRun, spreadsheet, tabs, cellData, fileLabel);
            return;
        }

        // Otherwise every further sheet is a test sheet whose rows reference requests by name.
        for (int sheetIndex = 1; sheetIndex < tabs.size(); sheetIndex++) {
            // Returning here ends the whole file's test sheets, not just this sheet.
            if (TrialMode.active && sheetIndex >= TRIAL_SHEET_LIMIT) {
                System.out.println(">>> Trial version does not support more than 2 test sheets per file. Please contact ExampleCorp to license and support the development of our codeless automation framework");
                reporter.logError("Trial version does not support more than 2 test sheets per file. Please contact ExampleCorp to license and support the development of our codeless automation framework");
                return;
            }
            List<List<Object>> testSheetValues = tabs.get(sheetIndex).getValues();
            int testRowCount = SheetsWriter.countRows(testSheetValues, 0);
            if (config.isParallel()) {
                // The lambda needs an effectively final copy of the loop index.
                final int finalSheetIndex = sheetIndex;
                rowIndexes(testRowCount).parallelStream().forEach(rowIndex ->
                        runTestRow(rowIndex, testRun, spreadsheet, spreadsheet.getSheets().get(finalSheetIndex),
                                testSheetValues, cellData, fileLabel, spreadsheet.getSheets().get(finalSheetIndex).getProperties().getTitle()));
            } else {
                for (int rowIndex = 1; rowIndex < testRowCount; rowIndex++) {
                    runTestRow(rowIndex, testRun, spreadsheet, spreadsheet.getSheets().get(sheetIndex),
                            testSheetValues, cellData, fileLabel, spreadsheet.getSheets().get(sheetIndex).getProperties().getTitle());
                }
            }
        }
    }

    /**
     * Runs a 3-sheet (loop) spreadsheet: request, test, data.
     */
    private void runLoopSpreadsheet(TestRun testRun, Spreadsheet spreadsheet, List<ValueRange> tabs,
                                    List<ValueRange> cellData, String fileLabel) {
        // Sheet 1 holds the test rows and sheet 2 the data rows, so this mode reads three sheets.
        List<List<Object>> testSheetValues = tabs.get(1).getValues();
        List<List<Object>> dataSheetValues = tabs.get(2).getValues();
        int dataRowCount = SheetsWriter.countRows(dataSheetValues, 0);
        int testRowCount = SheetsWriter.countRows(testSheetValues, 0);
        // Loop sheet: every data row reruns the full test sheet; "Column N" cells read from that data row.
        if (config.isParallel()) {
            rowIndexes(dataRowCount).parallelStream().forEach(dataRowIndex -> {
                // combined outcome: the data row fails if any embedded test row fails
                final Outcome[] recordOutcome = {Outcome.PASS};
                rowIndexes(testRowCount).parallelStream().forEach(testRowIndex -> {
                    Outcome testOutcome = runTestCase(testRun, spreadsheet, spreadsheet.getSheets().get(1), testSheetValues, testRowIndex,
                            dataSheetValues, dataRowIndex, cellData, fileLabel, spreadsheet.getSheets().get(1).getProperties().getTitle());
                    if (testOutcome == Outcome.STANDARD_FAIL) {
                        recordOutcome[0] = Outcome.STANDARD_FAIL;
                    }
                });
                // summary row written once per data row
                if (config.isSaveResults()) {
                    // The context points at the data sheet, at the data row's 1-based sheet row,
                    // with no request and blank test fields, so the summary cell lands on the data
                    // row itself.
                    TestContext recordContext = new TestContext(fileLabel, spreadsheet, spreadsheet.getSheets().get(2),
                            dataSheetValues, cellData, dataRowIndex + 1,
                            null, "", "", "", "", "", "", false, config, testRun);
                    reporter.reportOutcome(recordContext.getRecordId(), recordOutcome[0], testRun);
                    // Code 1 marks a pass and 2 a failure, matching the codes executeStep writes
                    // for test-sheet rows.
                    if (recordOutcome[0] == Outcome.PASS) {
                        ResultWriter.writeTestResult(recordContext, reporter, 1);
                    } else {
                        ResultWriter.writeTestResult(recordContext, reporter, 2);
                    }
                }
            });
        } else {
            // Same as the parallel branch, but every test row runs in order for each data row.
            for (int dataRowIndex = 1; dataRowIndex < dataRowCount; dataRowIndex++) {
                Outcome recordOutcome = Outcome.PASS;
                for (int testRowIndex = 1; testRowIndex < testRowCount; testRowIndex++) {
                    Outcome testOutcome = runTestCase(testRun, spreadsheet, spreadsheet.getSheets().get(1), testSheetValues, testRowIndex,
                            dataSheetValues, dataRowIndex, cellData, fileLabel, spreadsheet.getSheets().get(1).getProperties().getTitle());
                    if (testOutcome == Outcome.STANDARD_FAIL) {
                        recordOutcome = Outcome.STANDARD_FAIL;
                    }
                }
                // summary row written once per data row
                if (config.isSaveResults()) {
                    TestContext recordContext = new TestContext(fileLabel, spreadsheet, spreadsheet.getSheets().get(2),
                            dataSheetValues, cellData, dataRowIndex + 1,
                            null, "", "", "", "", "", "", false, config, testRun);
                    reporter.reportOutcome(recordContext.getRecordId(), recordOutcome, testRun);
                    if (recordOutcome == Outcome.PASS) {
                        ResultWriter.writeTestResult(recordContext, reporter, 1);
                    } else {
                        ResultWriter.writeTestResult(recordContext, reporter, 2);
                    }
                }
            }
        }
    }

    // --- shared processing -------------------------------------------------

    private void runRequestRow(int rowIndex, TestRun testRun, List<List<Object>> values, List<String> requestFields,
                               int requestFieldCount, String fileLabel, String sheetName) {
        // This cap uses > rather than >=, so up to ten request rows are accepted.
        if (TrialMode.active && rowIndex > TRIAL_REQUEST_LIMIT) {
            System.out.println(">>> Trial version does not support more than 10 requests per file. Please contact ExampleCorp to license and support the development of our codeless automation framework");
            reporter.logError("Trial version does not support more than 10 requests per file. Please contact ExampleCorp to license and support the development of our codeless automation framework");
            return;
        }
        List<Object> requestRow = values.get(rowIndex);
        // A fresh request is built per row, and blank cells leave its defaults untouched.
        ApiRequest apiRequest = new ApiRequest(config);
        for (int columnIndex = 0; columnIndex < requestFieldCount; columnIndex++) {
            try {
                String field = requestFields.get(columnIndex);
                String value = RowReader.cellAt(requestRow, columnIndex);
                if (!value.isEmpty()) {
                    // The row number is stored only when the row has at least one non-blank cell,
                    // and later logging uses it.
                    apiRequest.setRowNumber(rowIndex + 1);
                    applyRequestField(apiRequest, field, value);
                }
            } catch (Exception e) {
                // A failing column is logged and the remaining columns are still applied.
                reporter.logTestError("ERROR while making request: " + e.toString(), testRun, fileLabel, sheetName, rowIndex + 1, "", "", "", "", "", "");
            }
        }
        // The request is sent even if some columns failed, and it is stored under its name whether
        // or not sending succeeded.
        sendRequest(testRun, apiRequest, fileLabel, sheetName);
        // request rows may run in parallel, so the shared map is updated under its lock
        synchronized (requestsByName) {
            requestsByName.put(apiRequest.getName(), apiRequest);
        }
    }

    private void runTestRow(int rowIndex, TestRun testRun, Spreadsheet spreadsheet, Sheet sheet, List<List<Object>> testValues,
                            List<ValueRange> cellData, String fileLabel, String sheetName) {
        if (TrialMode.active && rowIndex > TRIAL_TEST_LIMIT) {
            System.out.println(">>> Trial version does not support more than 10 tests per file. Please contact ExampleCorp to license and support the development of our codeless automation framework");
            reporter.logError("Trial version does not support more than 10 tests per file. Please contact ExampleCorp to license and support the development of our codeless automation framework");
            return;
        }
        List<Object> row = testValues.get(rowIndex);
        // The columns are fixed: test name, request name, keyword, right side, data name, target,
        // skip flag.
        String testName = RowReader.cellAt(row, 0);
        String requestName = RowReader.cellAt(row, 1);
        String keyword = RowReader.cellAt(row, 2);
        String rightSide = RowReader.cellAt(row, 3);
        String dataName = RowReader.cellAt(row, 4);
        String target = RowReader.cellAt(row, 5);
        String skipFlag = RowReader.cellAt(row, 6);
        try {
            // Any flag containing "n" in any case skips the row. For example, "No" skips and "Yes"
            // runs.
            boolean skipRow = skipFlag.toLowerCase().contains("n");
            // This read takes no lock, because all request rows finished before test sheets
            // started.
            ApiRequest request = requestsByName.get(requestName);
            TestContext context = new TestContext(fileLabel, spreadsheet, sheet, testValues, cellData, rowIndex + 1,
                    request, testName, requestName, keyword, rightSide, dataName, target, skipRow, config, testRun);
            if (skipRow) {
                return;
            }
            if (request == null) {
                reporter.record(context, new ResponseResult(0, "Invalid request", "Invalid request", "Invalid request"));
            } else if (request.getResponse() == null) {
                // A request whose send failed was already logged by sendRequest, so no second
                // "Invalid request" result is recorded for it.
                if (!request.hasError()) {
                    reporter.record(context, new ResponseResult(0, "Invalid request", "Invalid request", "Invalid request"));
                }
            } else {
                // several test rows can target the same request; serialize their steps on its response
                synchronized (request.getResponse()) {
                    runStep(context, testRun);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            reporter.logTestError("ERROR while running test: " + e.toString(), testRun, fileLabel, sheetName, rowIndex + 1, testName, requestName, keyword, rightSide, dataName, target);
        }
    }

    /**
     * Runs one loop-sheet test row for the given data row through the action registry.
     * Returns the outcome; the caller is responsible for writing the result summary.
     */
    private Outcome runTestCase(TestRun testRun, Spreadsheet spreadsheet, Sheet sheet, List<List<Object>> testValues,
                                int testRowIndex, List<List<Object>> dataValues, int dataRowIndex,
                                List<ValueRange> cellData, String fileLabel, String sheetName) {
        if (TrialMode.active && testRowIndex > TRIAL_TEST_LIMIT) {
            System.out.println(">>> Trial version does not support more than 10 tests per file. Please contact ExampleCorp to license and support the development of our codeless automation framework");
            reporter.logError("Trial version does not support more than 10 tests per file. Please contact ExampleCorp to license and support the development of our codeless automation framework");
            return Outcome.STANDARD_FAIL;
        }
        List<Object> row = testValues.get(testRowIndex);
        List<Object> dataRow = dataValues.get(dataRowIndex);
        String testName = RowReader.cellAt(row, 0);
        String requestName = RowReader.cellAt(row, 1);
        // a "Column N" cell takes its value from column N of the data row
        if (requestName.matches("^Column [0-9]+$")) {
            // "Column 3" becomes index 2, so the value comes from the third cell of the current
            // data row.
            int col = Integer.parseInt(requestName.replace("Column ", "")) - 1;
            requestName = RowReader.cellAt(dataRow, col);
        }
        String keyword = RowReader.cellAt(row, 2);
        String rightSide = RowReader.cellAt(row, 3);
        if (rightSide.matches("^Column [0-9]+$")) {
            int col = Integer.parseInt(rightSide.replace("Column ", "")) - 1;
            rightSide = RowReader.cellAt(dataRow, col);
        }
        String dataName = RowReader.cellAt(row, 4);
        String target = RowReader.cellAt(row, 5);
        if (target.matches("^Column [0-9]+$")) {
            int col = Integer.parseInt(target.replace("Column ", "")) - 1;
            target = RowReader.cellAt(dataRow, col);
        }
        String skipFlag = RowReader.cellAt(row, 6);
        // For example, data row index 3 gives "Data file row 4" followed by the row suffix and the
        // test name.
        String label = String.format("Data file row %s%s: %s", dataRowIndex + 1, SheetsWriter.rowSuffix(dataValues.get(dataRowIndex)), testName);
        try {
            boolean skipRow = skipFlag.toLowerCase().contains("n");
            ApiRequest request = requestsByName.get(requestName);
            // The context uses the test sheet's row number, while the label carries the data row
            // number.
            TestContext context = new TestContext(fileLabel, spreadsheet, sheet, testValues, cellData, testRowIndex + 1,
                    request, label, requestName, keyword, rightSide, dataName, target, skipRow, config, testRun);
            if (skipRow) {
                // A skipped row counts as a pass, so it never marks the data row as failed.
                return Outcome.PASS;
            } else if (request == null) {
                reporter.record(context, new ResponseResult(0, "Invalid request", "Invalid request", "Invalid request"));
                return Outcome.STANDARD_FAIL;
            } else if (request.getResponse() == null) {
                if (!request.hasError()) {
                    reporter.record(context, new ResponseResult(0, "Invalid request", "Invalid request", "Invalid request"));
                }
                return Outcome.STANDARD_FAIL;
            } else {
                // serialize steps per shared request on its response
                synchronized (request.getResponse()) {
                    // false suppresses per-row writes; runLoopSpreadsheet writes one summary per
                    // data row instead.
                    return executeStep(context, testRun, false);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            reporter.logTestError("ERROR while running test: " + e.toString(), testRun, fileLabel, sheetName, testRowIndex + 1, label, requestName, keyword, rightSide, dataName, target);
            return Outcome.STANDARD_FAIL;
        }
    }

    private List<String> readHeaders(List<List<Object>> requestSheetValues) {
        List<String> headers = new ArrayList<>();
        for (Object cell : requestSheetValues.get(0)) {
            // Stops at the first null, empty or "end" cell. For example, "Request Name | URL | end
            // | notes" yields two fields, kept with their original spacing.
            if (cell == null || cell.toString().isEmpty() || cell.toString().equalsIgnoreCase("end")) {
                return headers;
            }
            headers.add(cell.toString());
        }
        return headers;
    }

    private void applyRequestField(ApiRequest apiRequest, String field, String value) {
        // Spaces are removed and matching ignores case, so "Content Type" and "contenttype" hit
        // the same case.
        String normalized = field.replace(" ", "");
        if (value.length() == 0) {
            return;
        }
        switch (normalized.toLowerCase()) {
            case "requestname":
                apiRequest.setName(value);
                break;
            case "url":
                apiRequest.setUrl(value);
                break;
            case "contenttype":
                apiRequest.setContentType(value);
                break;
            case "accept":
                apiRequest.setAccept(value);
                break;
            case "requesttype":
                apiRequest.setRequestType(value);
                break;
            case "body":
                apiRequest.setBody(value);
                break;
            default:
                // The prefix is checked with contains, while the name is cut after the first ten
                // characters. For example, "Query Param page" becomes "QueryParampage" and stores
                // param "page". A bare "QueryParam" column is ignored.
                if (normalized.toLowerCase().contains("queryparam") && !normalized.equalsIgnoreCase("QUERYPARAM")) {
                    String paramName = normalized.substring(10);
                    apiRequest.getQueryParams().put(paramName, value);
                } else if (normalized.toLowerCase().contains("header") && !normalized.equalsIgnoreCase("Header")) {
                    // "Header Authorization" becomes "HeaderAuthorization", and substring(6)
                    // yields "Authorization". A bare "Header" column is ignored.
                    String headerName = normalized.substring(6);
                    apiRequest.getHeaders().put(headerName, value);
                } else if (normalized.toLowerCase().contains("cookie")) {
                    // A bare "Cookie" column is stored under the key "cookie"; "Cookie session"
                    // stores "session". Columns matching nothing above are ignored.
                    if (normalized.equalsIgnoreCase("cookie")) {
                        apiRequest.getCookies().put(normalized.toLowerCase(), value);
                    } else {
                        String cookieName = normalized.substring(6);
                        apiRequest.getCookies().put(cookieName, value);
                    }
                }
        }
    }

    private void sendRequest(TestRun testRun, ApiRequest apiRequest, String fileLabel, String sheetName) {
        try {
            // The method is normalized by removing spaces and upper-casing, so " post " becomes
            // "POST".
            String method = apiRequest.getRequestType().replace(" ", "").toUpperCase();
            Response response = null;
            RequestSpecification requestSpec = RestAssured.given();
            // Empty maps and empty strings are left off the specification.
            if (apiRequest.getQueryParams().size() > 0) {
                requestSpec.queryParams(apiRequest.getQueryParams());
            }
            if (apiRequest.getHeaders().size() > 0) {
                requestSpec.headers(apiRequest.getHeaders());
            }
            if (apiRequest.getCookies().size() > 0) {
                requestSpec.cookies(apiRequest.getCookies());
            }
            if (apiRequest.getContentType().length() > 0) {
                requestSpec.contentType(apiRequest.getContentType());
            }
            if (apiRequest.getAccept().length() > 0) {
                requestSpec.accept(apiRequest.getAccept());
            }
            if (apiRequest.getBody().length() > 0) {
                requestSpec.body(apiRequest.getBody());
            }

            switch (method) {
                case "GET":
                    response = requestSpec.when().get(apiRequest.getUrl());
                    break;
                case "PUT":
                    response = requestSpec.when().put(apiRequest.getUrl());
                    break;
                case "POST":
                    response = requestSpec.when().post(apiRequest.getUrl());
                    break;
                case "PATCH":
                    response = requestSpec.when().patch(apiRequest.getUrl());
                    break;
                case "DELETE":
                    response = requestSpec.when().delete(apiRequest.getUrl());
                    break;
                // An unsupported method marks the request as errored, and the response stays null.
                default:
                    apiRequest.setResponse(null);
                    apiRequest.setError(true);
                    reporter.logTestError("ERROR: Invalid request type", testRun, fileLabel, sheetName, apiRequest.getRowNumber(), "", "", "", "", "", "");
            }
            apiRequest.setResponse(response);
        } catch (Exception e) {
            // The error flag makes test rows skip the "Invalid request" result, since this failure
            // is already logged.
            apiRequest.setError(true);
            reporter.logTestError("ERROR " + e.toString(), testRun, fileLabel, sheetName, apiRequest.getRowNumber(), "", "", "", "", "", "");
        }
    }

    // --- action driver -----------------------------------------------------

    private void runStep(TestContext context, TestRun testRun) {
        executeStep(context, testRun, true);
    }

    /**
     * Invokes the action for the given test row and resolves it to an Outcome. When
     * {@code recordRow} is true (the test-sheet mode) this also writes the row's result cell and
     * summary; loop mode passes false because it writes a per-data-row summary instead. An
     * unrecognized keyword is always reported as a failure, and written as an Error only with recordRow.
     */
    private Outcome executeStep(TestContext context, TestRun testRun, boolean recordRow) {
        // Spaces and parentheses are stripped and the rest is lower-cased before the registry
        // lookup. For example, "Status Code (Equals)" becomes "statuscodeequals".
        String keyword = context.getKeyword().replace(" ", "").replace("(", "").replace(")", "").toLowerCase();
        if (ActionRegistry.actions.get(keyword) == null) {
            // Keyword not recognized: log an error result for this row.
            Response response = context.getRequest().getResponse();
            int statusCode = response.getStatusCode();
            String responseBody = response.asString();
            String errorMessage = "ERROR: Unrecognized keyword " + context.getKeyword();
            reporter.record(context, new ResponseResult(statusCode, responseBody, errorMessage, errorMessage));
            // Unrecognized keywords still count toward the run's total.
            testRun.increment();
            if (recordRow && config.isSaveResults()) {
                reporter.reportOutcome(context.getRecordId(), Outcome.STANDARD_FAIL, testRun);
                ResultWriter.writeTestResult(context, reporter, 3);
            }
            return Outcome.STANDARD_FAIL;
        }
        Outcome outcome;
        try {
            outcome = ActionRegistry.actions.get(keyword).apply(context, reporter);
        } catch (Exception e) {
            Response response = context.getRequest().getResponse();
            int statusCode = response.getStatusCode();
            String responseBody = response.asString();
            String errorMessage = "Action execution error: " + e.toString();
            // A throwing action is turned into a recorded failure result, and the reporter's
            // outcome is used for the row.
            outcome = reporter.record(context, new ResponseResult(statusCode, responseBody, errorMessage, errorMessage));
        }
        testRun.increment();
        if (recordRow && config.isSaveResults()) {
            // The action passed or failed; record an equivalent row outcome and write its result cell.
            reporter.reportOutcome(context.getRecordId(), outcome, testRun);
            switch (outcome) {
                case PASS:
                // UNDETERMINED is written with the same pass code as PASS.
                case UNDETERMINED:
                    ResultWriter.writeTestResult(context, reporter, 1);
                    break;
                default:
                    ResultWriter.writeTestResult(context, reporter, 2);
                    break;
            }
        }
        return outcome;
    }

    // --- parallel helpers --------------------------------------------------

    /**
     * Indexes of the data rows in a sheet. Row 0 is the header and is excluded.
     */
    private List<Integer> rowIndexes(int rowCount) {
        // A rowCount of 1 or less yields an empty list; a rowCount of 4 yields [1, 2, 3].
        List<Integer> indexes = new ArrayList<>();
        for (int i = 1; i < rowCount; i++) {
            indexes.add(i);
        }
        return indexes;
    }

}
