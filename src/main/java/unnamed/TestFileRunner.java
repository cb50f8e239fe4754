/*
 * Runs every Excel test workbook found in the tests folder as a set of HTTP API checks. The
 * constructor collects the readable .xlsx files. runAllFiles opens each one, evaluates its
 * formulas, runs it, optionally saves it back with its result columns, and reports the run. Inside
 * a workbook the first sheet lists requests, which are sent through RestAssured and stored by name
 * in requestsByName. Only after all of them finish do the test rows of later sheets look those
 * requests up and apply keyword actions from ActionRegistry to their responses. A second sheet
 * named like "Loop Tests" instead runs its rows once for each row of the third sheet.
 */
package unnamed;

import io.restassured.RestAssured;
import io.restassured.response.Response;
import io.restassured.specification.RequestSpecification;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.FormulaEvaluator;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class TestFileRunner {

    /**
     * Filled once by the constructor; runAllFiles processes the files in this list's order.
     */
    private final List<File> testFiles;
    private final Reporter reporter;
    private final RunConfig config;

    /**
     * Requests sent so far, keyed by their request-name column; a later row with the same name
     * replaces the earlier one. Entries are never removed, so names from an earlier file stay
     * visible to later files in the same runner. Writes are synchronized because request rows may
     * be sent from parallel threads.
     */
    private final Map<String, ApiRequest> requestsByName;

    /**
     * listFiles returns null when ./tests is missing or is not a directory; that case is reported
     * as a setup error and leaves the file list empty.
     */
    public TestFileRunner(Reporter reporter, RunConfig config) {
        this.reporter = reporter;
        this.config = config;
        this.testFiles = new ArrayList<>();
        this.requestsByName = new HashMap<>();
        try {
            File[] fileArray = new File("./tests").listFiles();
            if (fileArray == null) {
                System.out.println("No files found in test folder.");
                reporter.logSetupError("ERROR: Make sure tests folder exists in project dir.");
                return;
            }
            for (File file : fileArray) {
                if (
                        file != null
                                && file.isFile()
                                && file.canRead()
                                && file.getName().endsWith("xlsx")
                ) {
                    // A hidden file whose name starts with "~" is skipped and reported as a sign
                    // that a workbook is still open.
                    if (file.isHidden() && file.getName().startsWith("~")) {
                        reporter.logSetupError("ERROR: Make sure all excel test files are closed");
                        continue;
                    }
                    this.testFiles.add(file);
                }
            }

        } catch (Exception e) {
            reporter.logSetupError("ERROR: Make sure tests folder exists in project dir. " + e.toString());
        }
    }

    /**
     * i counts files that ran to completion, and in trial mode the loop stops at the third file. A
     * file that throws is logged and does not count toward that limit. reporter.finish is called
     * once after the loop, whether or not it broke out early.
     */
    public void runAllFiles() {
        int i = 0;
        for (File file : testFiles) {
            if (!TrialMode.active || i < 2) {
                // The test name is the text before the last dot, so "a.b.xlsx" gives "a.b" and the
                // save path below writes the same file back.
                String testName = file.getName().substring(0, file.getName().lastIndexOf("."));
                System.out.println(">>> Starting " + testName + " test...");
                try {
                    TestRun testRun = new TestRun(reporter, config, testName, reporter.nextRunId());
                    // Timing starts before the file is opened, so the recorded time covers
                    // loading, formula evaluation, the run and the save.
                    long startTime = System.currentTimeMillis();

                    try (FileInputStream fis = new FileInputStream(file);
                         XSSFWorkbook workbook = new XSSFWorkbook(fis)) {
                        // Enable the evaluation support
                        FormulaEvaluator evaluator = workbook.getCreationHelper().createFormulaEvaluator();
                        // Evaluate all cells in the workbook
                        evaluator.evaluateAll();
                        // Now you can read the values of the formula cells
                        runWorkbook(testRun, workbook, testName);

                        // Saving keeps the result columns that ResultWriter added to this
                        // workbook. The counter is raised only while the write runs, and a failed
                        // write is logged without stopping the file's summary and report.
                        if (!reporter.isStopped() && config.isSaveResults()) {
                            ResultWriter.runningWriteCount++;
                            try (FileOutputStream fos = new FileOutputStream(new File("tests/" + testName + ".xlsx"))) {
                                workbook.write(fos);
                            } catch (Exception e) {
                                reporter.logError("ERROR: Make sure all test files are closed before running" + e.toString());
                            }
                            ResultWriter.runningWriteCount--;
                        }
                    }

                    if (testRun.isTimed()) {
                        long endTime = System.currentTimeMillis();
                        testRun.recordTime(testName, endTime-startTime);
                    }
                    if (config.isSaveResults()) {
                        reporter.writeSummary(testRun.getFileName(), testRun.getTotal());
                    }
                    i++;
                    reporter.reportRun(testRun, testName);
                } catch (Exception e) {
                    reporter.logError("ERROR while running file " + testName + ": " + e.toString());
                }
            } else {
                System.out.println(">>> Trial version does not support more than 2 test files. Please contact Examplesoft to license and support the development of our codeless automation framework");
                reporter.logError("Trial version does not support more than 2 test files. Please contact Examplesoft to license and support the development of our codeless automation framework");
                break;
            }
        }
        reporter.finish();
    }

    /**
     * Runs the stages in a fixed order: all request rows of sheet 0 first, because test rows find
     * their requests in requestsByName, then the test sheets. Row 0 of every sheet is a header, so
     * the row loops and indexList start at 1. In parallel mode each forEach finishes before the
     * next stage begins.
     */
    private void runWorkbook(TestRun testRun, XSSFWorkbook workbook, String testName) {
        XSSFSheet apiListSheet = workbook.getSheetAt(0);
        List<String> headerList = readHeaders(apiListSheet);
        int columns = headerList.size();
        int listSheetRowCount = SheetUtils.getRowCount(apiListSheet, 0);

        if (config.isParallel()) {
            indexList(listSheetRowCount).parallelStream().forEach(
                    rowIndex -> {
                        runRequestRow(rowIndex, testRun, apiListSheet, headerList, columns, testName);
                    }
            );
            // The parallel branch moves the run's position once, to the last row index, where the
            // sequential loop advances once per row.
            testRun.advanceTo(listSheetRowCount-1);
        } else {
            for (int rowIndex = 1; rowIndex < listSheetRowCount; rowIndex++) {
                runRequestRow(rowIndex, testRun, apiListSheet, headerList, columns, testName);
                testRun.advance();
            }
        }

        // Sheet 1 selects loop mode when its name, with spaces removed and lower-cased, contains
        // "looptests": "Loop Tests" becomes "looptests" and matches. Otherwise sheets 1 onward are
        // ordinary test sheets.
        if (workbook.getNumberOfSheets() <= 1
                || !workbook.getSheetAt(1).getSheetName().replace(" ", "").toLowerCase().contains("looptests")
        ) {
            for (int sheetIndex = 1; sheetIndex < workbook.getNumberOfSheets(); sheetIndex++) {
                // In trial mode sheets 1 and 2 run; reaching sheet 3 logs the limit and ends the
                // whole workbook.
                if (TrialMode.active && sheetIndex >= 3) {
                    System.out.println(">>> Trial version does not support more than 2 test sheets per file. Please contact Examplesoft to license and support the development of our codeless automation framework");
                    reporter.logError("Trial version does not support more than 2 test sheets per file. Please contact Examplesoft to license and support the development of our codeless automation framework");
                    return;
                }
                XSSFSheet testSheet = workbook.getSheetAt(sheetIndex);
                int testCaseRowCount = SheetUtils.getRowCount(testSheet, 0);
                if (config.isParallel()) {
                    indexList(testCaseRowCount).parallelStream().forEach(
                            rowIndex -> {
                                runTestRow(rowIndex, testRun, workbook, testSheet, testName);
                            }
                    );
                } else {
                    for (int rowIndex = 1; rowIndex < testCaseRowCount; rowIndex++) {
                        runTestRow(rowIndex, testRun, workbook, testSheet, testName);
                    }
                }
            }
        } else {
            // Loop mode needs a third sheet as its data source. With only two sheets getSheetAt(2)
            // throws, and runAllFiles logs the error for this file.
            XSSFSheet testSheet = workbook.getSheetAt(1);
            XSSFSheet dataSheet = workbook.getSheetAt(2);
            int dataRowCount = SheetUtils.getRowCount(dataSheet, 0);
            int testRowCount = SheetUtils.getRowCount(testSheet, 0);
            if (config.isParallel()) {
                indexList(dataRowCount).parallelStream().forEach(
                        dataRowIndex -> {
                            // A one-element array lets the inner lambda change the record's
                            // outcome, since captured locals must be effectively final. It starts
                            // as PASS and becomes STANDARD_FAIL when any test row for this data
                            // row returns STANDARD_FAIL; other outcomes leave it unchanged.
                            final Outcome[] recordOutcome = {Outcome.PASS};
                            indexList(testRowCount).parallelStream().forEach(
                                    testRowIndex -> {
                                        Outcome outcome = runDataRow(testRun, workbook, testSheet, testRowIndex, dataSheet, dataRowIndex, testName);
                                        if (outcome == Outcome.STANDARD_FAIL) {
                                            recordOutcome[0] = Outcome.STANDARD_FAIL;
                                        }
                                    }
                            );
                            if (config.isSaveResults()) {
                                // The result of a data record goes to its data sheet row,
                                // one-based, so data index 3 is row 4. No request and empty text
                                // fields are passed because no single test row applies.
                                TestContext outcomeContext = new TestContext(
                                        testName,
                                        workbook,
                                        dataSheet,
                                        dataRowIndex+1,
                                        null,
                                        "",
                                        "",
                                        "",
                                        "",
                                        "",
                                        "",
                                        false,
                                        config,
                                        testRun
                                );
                                reporter.reportOutcome(outcomeContext.getRecordId(), recordOutcome[0], testRun);
                                // PASS writes code 1 and anything else code 2, so a data record is
                                // never saved with the error code 3.
                                if (recordOutcome[0] == Outcome.PASS) {
                                    ResultWriter.writeTestResult(outcomeContext, reporter, 1);
                                } else {
                                    ResultWriter.writeTestResult(outcomeContext, reporter, 2);
                                }
                            }
                        }
                );
            } else {
                for (int dataRowIndex = 1; dataRowIndex < dataRowCount; dataRowIndex++) {
                    Outcome outcome;
                    // Same rule as the parallel branch: a single STANDARD_FAIL among the test rows
                    // marks the whole data record as failed.
                    Outcome recordOutcome = Outcome.PASS;
                    for (int testRowIndex = 1; testRowIndex < testRowCount; testRowIndex++) {
                        outcome = runDataRow(testRun, workbook, testSheet, testRowIndex, dataSheet, dataRowIndex, testName);
                        if (outcome == Outcome.STANDARD_FAIL) {
                            recordOutcome = Outcome.STANDARD_FAIL;
                        }
                    }
                    if (config.isSaveResults()) {
                        TestContext recordContext = new TestContext(
                                testName,
                                workbook,
                                dataSheet,
                                dataRowIndex+1,
                                null,
                                "",
                                "",
                                "",
                                "",
                                "",
                                "",
                                false,
                                config,
                                testRun
                        );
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

    }

    /**
     * Builds one request from a row of sheet 0 by passing each header and cell pair to
     * applyRequestField, then sends it and stores it by name. A failing column is logged, the
     * remaining columns are still applied, and the request is still sent. In trial mode only rows
     * 1 to 10 run.
     */
    private void runRequestRow(int rowIndex, TestRun testRun, XSSFSheet apiListSheet, List<String> headerList, int columns, String testName) {
        if (TrialMode.active && rowIndex > 10) {
            System.out.println(">>> Trial version does not support more than 10 requests per file. Please contact Examplesoft to license and support the development of our codeless automation framework");
            reporter.logError("Trial version does not support more than 10 requests per file. Please contact Examplesoft to license and support the development of our codeless automation framework");
            return;
        }
        Row row = SheetUtils.getRow(apiListSheet, rowIndex);
        ApiRequest request = new ApiRequest(config);
        for (int colIndex = 0; colIndex < columns; colIndex++) {
            try {
                String header = headerList.get(colIndex);
                String cellValue = SheetUtils.readText(row, colIndex);
                // The stored row number is one-based (row index 4 is sheet row 5) and is used when
                // send errors are reported.
                request.setRowNumber(rowIndex + 1);
                applyRequestField(request, header, cellValue);
            } catch (Exception e) {
                reporter.logTestError("ERROR while making request: " + e.toString(), testRun, testName, apiListSheet.getSheetName(), rowIndex + 1, "", "", "", "", "", "");
            }

        }
        sendRequest(testRun, request, testName, apiListSheet);
        // HashMap is not thread-safe, and runWorkbook may call this method from a parallel stream.
        synchronized (requestsByName) {
            requestsByName.put(request.getName(), request);
        }
    }

    /**
     * Reads columns 0 to 6 of a test row in the order below and runs the row against the response
     * of the request it names. Results are recorded through runTest, which writes them
     * immediately.
     */
    private void runTestRow(int rowIndex, TestRun testRun, XSSFWorkbook workbook, XSSFSheet testSheet, String testName) {
        if (TrialMode.active && rowIndex > 10) {
            System.out.println(">>> Trial version does not support more than 10 tests per file. Please contact Examplesoft to license and support the development of our codeless automation framework");
            reporter.logError("Trial version does not support more than 10 tests per file. Please contact Examplesoft to license and support the development of our codeless automation framework");
            return;
        }
        Row testRow = SheetUtils.getRow(testSheet, rowIndex);
        String name = SheetUtils.readText(testRow, 0);
        String request = SheetUtils.readText(testRow, 1);
        String keyword = SheetUtils.readText(testRow, 2);
        String rightSide = SheetUtils.readText(testRow, 3);
        String dataName = SheetUtils.readText(testRow, 4);
        String target = SheetUtils.readText(testRow, 5);
        String ignored = SheetUtils.readText(testRow, 6);

        try {

            // Any "n" in the last column, in either case, skips the row: "No" or "N" skip it,
            // while "Yes" or an empty cell run it.
            boolean ignore = ignored.toLowerCase().contains("n");

            ApiRequest referencedRequest = requestsByName.get(request);

            TestContext testContext = new TestContext(
                    testName,
                    workbook,
                    testSheet,
                    rowIndex + 1,
                    referencedRequest,
                    name,
                    request,
                    keyword,
                    rightSide,
                    dataName,
                    target,
                    ignore,
                    config,
                    testRun
            );
            if (ignore) return;

            // An unknown request name is recorded as an invalid request with status 0.
            if (referencedRequest == null) {
                reporter.record(
                        testContext,
                        new ResponseResult(0, "Invalid request", "Invalid request", "Invalid request")
                );
            } else if (referencedRequest.getResponse() == null) {
                // A request whose sending failed was already reported with its error, so only one
                // without an error is recorded here.
                if (!referencedRequest.hasError()) {
                    reporter.record(
                            testContext,
                            new ResponseResult(0, "Invalid request", "Invalid request", "Invalid request")
                    );
                }
            } else {
                // Tests that share one response object run one at a time even in parallel mode,
                // because the lock is the response itself.
                synchronized (referencedRequest.getResponse()) {
                    runTest(testContext, testRun);
                }
            }
        } catch (Exception e) {
            reporter.logTestError("ERROR while running test: " + e.toString(), testRun, testName, testSheet.getSheetName(), rowIndex + 1, name, request, keyword, rightSide, dataName, target);
        }
    }

    /**
     * Works like runTestRow but runs one test row against one data row, and the test name is
     * replaced by a reference to that data row. It passes record=false, so no per-test result is
     * written; the returned outcome feeds the per-record result in runWorkbook. Every path that
     * cannot run the test returns STANDARD_FAIL, while a skipped row returns PASS.
     */
    private Outcome runDataRow(TestRun testRun, XSSFWorkbook workbook, XSSFSheet testSheet, int rowIndex, XSSFSheet dataSheet, int dataRowIndex, String testName) {
        if (TrialMode.active && rowIndex > 10) {
            System.out.println(">>> Trial version does not support more than 10 tests per file. Please contact Examplesoft to license and support the development of our codeless automation framework");
            reporter.logError("Trial version does not support more than 10 tests per file. Please contact Examplesoft to license and support the development of our codeless automation framework");
            return Outcome.STANDARD_FAIL;
        }
        Row testRow = SheetUtils.getRow(testSheet, rowIndex);
        String name = SheetUtils.readText(testRow, 0);

        String request = SheetUtils.readText(testRow, 1);
        // Placeholder column numbers are one-based: "Column 3" reads index 2 of the data row. Only
        // the exact form with one space and digits matches, so "column 3" stays literal; the same
        // rule applies to rightSide and target below.
        if (request.matches("^Column [0-9]+$")) {
            request = SheetUtils.readCell(
                    dataSheet,
                    dataRowIndex,
                    Integer.parseInt(request.replace("Column ", "")) - 1
            );
        }

        String keyword = SheetUtils.readText(testRow, 2);

        String rightSide = SheetUtils.readText(testRow, 3);
        if (rightSide.matches("^Column [0-9]+$")) {
            rightSide = SheetUtils.readCell(
                    dataSheet,
                    dataRowIndex,
                    Integer.parseInt(rightSide.replace("Column ", "")) - 1
            );
        }

        String dataName = SheetUtils.readText(testRow, 4);

        String target = SheetUtils.readText(testRow, 5);
        if (target.matches("^Column [0-9]+$")) {
            target = SheetUtils.readCell(
                    dataSheet,
                    dataRowIndex,
                    Integer.parseInt(target.replace("Column ", "")) - 1
            );
        }

        String ignored = SheetUtils.readText(testRow, 6);
        // For data row index 3 the reference starts with "Data file row 4", followed by
        // describeRow's text and the test name.
        String dataReference = String.format("Data file row %s%s: %s",
                dataRowIndex + 1,
                SheetUtils.describeRow(SheetUtils.getRow(dataSheet, dataRowIndex)),
                name
        );
        try {

            boolean ignore = ignored.toLowerCase().contains("n");

            ApiRequest referencedRequest = requestsByName.get(request);

            TestContext testContext = new TestContext(
                    testName,
                    workbook,
                    testSheet,
                    rowIndex + 1,
                    referencedRequest,
                    dataReference,
                    request,
                    keyword,
                    rightSide,
                    dataName,
                    target,
                    ignore,
                    config,
                    testRun
            );
            if (ignore) return Outcome.PASS;

            if (referencedRequest == null) {
                reporter.record(
                        testContext,
                        new ResponseResult(0, "Invalid request", "Invalid request", "Invalid request")
                );
                return Outcome.STANDARD_FAIL;
            } else if (referencedRequest.getResponse() == null) {
                if (!referencedRequest.hasError()) {
                    reporter.record(
                            testContext,
                            new ResponseResult(0, "Invalid request", "Invalid request", "Invalid request")
                    );
                }
                return Outcome.STANDARD_FAIL;
            } else {
                synchronized (referencedRequest.getResponse()) {
                    return runTest(testContext, testRun, false);
                }
            }
        } catch (Exception e) {
            reporter.logTestError("ERROR while running test: " + e.toString(), testRun, testName, testSheet.getSheetName(), rowIndex + 1, dataReference, request, keyword, rightSide, dataName, target);
        }
        return Outcome.STANDARD_FAIL;
    }

    /**
     * Collects row 0 cells from column 0 up to the first empty one, so any header after a gap is
     * not read.
     */
    private List<String> readHeaders(XSSFSheet sheet) {
        List<String> headerList = new ArrayList<>();
        int headerIndex = 0;
        while (!SheetUtils.readCell(sheet, 0, headerIndex).isEmpty()) {
            headerList.add(SheetUtils.readCell(sheet, 0, headerIndex));
            headerIndex++;
        }
        return headerList;
    }

    /**
     * Maps one header and cell pair onto the request. Spaces are removed from the header and the
     * fixed names are matched case-insensitively, so "Content Type" sets the content type. Empty
     * cells are skipped, leaving the request's current value.
     */
    private void applyRequestField(ApiRequest request, String columnName, String value) {
        columnName = columnName.replace(" ", "");
        if (value.length() == 0) return;

        if (columnName.toLowerCase().equals("requestname")) {
            request.setName(value);
        } else if (columnName.toLowerCase().equals("url")) {
            request.setUrl(value);
        } else if (columnName.toLowerCase().equals("contenttype")) {
            request.setContentType(value);
        } else if (columnName.toLowerCase().equals("accept")) {
            request.setAccept(value);
        } else if (columnName.toLowerCase().equals("requesttype")) {
            request.setRequestType(value);
        } else if (columnName.toLowerCase().equals("body")) {
            request.setBody(value);
        } else {
            // Prefixed headers carry a name after the prefix: "Query Param id" becomes
            // "QueryParamid", and substring(10) drops the 10-character "QueryParam" to give "id".
            // The name keeps its case but loses its spaces. A bare "queryparam" or "header" column
            // is ignored, as is any column that matches nothing.
            if (columnName.toLowerCase().contains("queryparam") && !columnName.toLowerCase().equals("queryparam")) {
                String paramName = columnName.substring(10);
                request.getQueryParams().put(paramName, value);
            } else if (columnName.toLowerCase().contains("header") && !columnName.toLowerCase().equals("header")) {
                // "Header" and "Cookie" are both 6 characters, so "Header Authorization" gives the
                // header name "Authorization".
                String headerName = columnName.substring(6);
                request.getHeaders().put(headerName, value);
            } else if (columnName.toLowerCase().contains("cookie")) {
                if (columnName.toLowerCase().equals("cookie")) {
                    // A bare cookie column is stored under the name "cookie".
                    request.getCookies().put(columnName.toLowerCase(), value);
                } else {
                    String cookieName = columnName.substring(6);
                    request.getCookies().put(cookieName, value);
                }
            }
        }
    }

    /**
     * Builds a RestAssured specification from only the parts that have content, then sends it with
     * the method named by the request type. Any failure, including an unsupported type, sets the
     * request's error flag and is logged against its sheet row. runTestRow and runDataRow use that
     * flag so a failed request is not reported a second time.
     */
    private void sendRequest(TestRun testRun, ApiRequest request, String testFile, XSSFSheet sheet) {
        try {
            // Spaces are removed and the text is upper-cased, so "post " or "Po st" both become
            // "POST".
            String requestType = request.getRequestType().replace(" ", "").toUpperCase();
            Response response = null;
            RequestSpecification requestSpecification = RestAssured.given();

            if (request.getQueryParams().size() > 0) {
                requestSpecification.queryParams(request.getQueryParams());
            }

            if (request.getHeaders().size() > 0) {
                requestSpecification.headers(request.getHeaders());
            }

            if (request.getCookies().size() > 0) {
                requestSpecification.cookies(request.getCookies());
            }

            if (request.getContentType().length() > 0) {
                requestSpecification.contentType(request.getContentType());
            }

            if (request.getAccept().length() > 0) {
                requestSpecification.accept(request.getAccept());
            }

            if (request.getBody().length() > 0) {
                requestSpecification.body(request.getBody());
            }

            switch (requestType) {
                case "GET" -> response = requestSpecification.when().get(request.getUrl());
                case "PUT" -> response = requestSpecification.when().put(request.getUrl());
                case "POST" -> response = requestSpecification.when().post(request.getUrl());
                case "PATCH" -> response = requestSpecification.when().patch(request.getUrl());
                case "DELETE" -> response = requestSpecification.when().delete(request.getUrl());
                default -> {
                    request.setResponse(null);
                    request.setError(true);
                    reporter.logTestError("ERROR: Invalid request type", testRun, testFile, sheet.getSheetName(), request.getRowNumber(), "", "", "", "", "", "");
                }
            }
            // For an unsupported type the response is still null here, so the request ends with no
            // response and its error flag set.
            request.setResponse(response);
        } catch (Exception e) {
            request.setError(true);
            reporter.logTestError("ERROR " + e.toString(), testRun, testFile, sheet.getSheetName(), request.getRowNumber(), "", "", "", "", "", "");
        }
    }

    /**
     * Runs a test and saves its result right away; used for rows of ordinary test sheets.
     */
    private void runTest(TestContext testContext, TestRun testRun) {
        runTest(testContext, testRun, true);
    }

    /**
     * Normalizes the keyword by removing spaces and parentheses and lower-casing it, so "Status
     * Code (Equals)" looks up "statuscodeequals" in ActionRegistry. An unknown keyword is recorded
     * against the response as STANDARD_FAIL and saved with code 3. When an action throws, the
     * reporter records the error and its return value becomes the outcome. With record set, PASS
     * and UNDETERMINED are saved as 1 and every other outcome as 2.
     */
    private Outcome runTest(TestContext testContext, TestRun testRun, boolean record) {
        String keyword = testContext.getKeyword();
        String modifiedKeyword = keyword.replace(" ", "").replace("(", "").replace(")", "").toLowerCase();
        if (ActionRegistry.actions.get(modifiedKeyword) == null) {
            Response response = testContext.getRequest().getResponse();
            ResponseResult responseResult = new ResponseResult(
                    response.getStatusCode(),
                    response.asString(),
                    "ERROR: Unrecognized keyword " + testContext.getKeyword(),
                    "ERROR: Unrecognized keyword " + testContext.getKeyword()
            );
            reporter.record(
                    testContext,
                    responseResult
            );
            // The run's counter is raised for every test that reaches runTest, including those
            // with unknown keywords.
            testRun.increment();
            if (record && config.isSaveResults()) {
                reporter.reportOutcome(testContext.getRecordId(), Outcome.STANDARD_FAIL, testRun);
                ResultWriter.writeTestResult(testContext, reporter, 3);
            }
            return Outcome.STANDARD_FAIL;
        }
        Outcome outcome = null;
        try {
            outcome = ActionRegistry.actions.get(modifiedKeyword).apply(testContext, reporter);
        } catch (Exception e) {
            Response response = testContext.getRequest().getResponse();
            ResponseResult responseResult = new ResponseResult(
                    response.getStatusCode(),
                    response.asString(),
                    "Action execution error: " + e.toString(),
                    "Action execution error: " + e.toString()
            );
            outcome = reporter.record(
                    testContext,
                    responseResult
            );
        }
        testRun.increment();
        if (record && config.isSaveResults()) {
            reporter.reportOutcome(testContext.getRecordId(), outcome, testRun);
            switch (outcome) {
                case PASS -> ResultWriter.writeTestResult(testContext, reporter, 1);
                case UNDETERMINED -> ResultWriter.writeTestResult(testContext, reporter, 1);
                default -> ResultWriter.writeTestResult(testContext, reporter, 2);
            }
        }

        return outcome;
    }

    /**
     * Returns 1 to size-1, the rows after the header; a size of 0 or 1 gives an empty list, so no
     * rows run.
     */
    private List<Integer> indexList(int size) {
        List<Integer> result = new ArrayList<>();
        for (int i = 1; i < size; i++) {
            result.add(i);
        }
        return result;
    }


}
