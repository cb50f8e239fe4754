/*
 * Runs the program end to end in Excel mode against the harness's local API. Each test saves
 * workbooks into ./tests, calls Main through run(), and then checks one of three things: the
 * requests the API recorded, the printed report, or the result columns written back into the saved
 * file. The harness empties the folder before every test, so each test saves its own files before
 * running.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;

class ExcelRunTest extends Harness {

    /** Two requests, one of an unknown type, and a test sheet that uses every keyword and rule. */
    static void saveChecks() throws Exception {
        // Cells follow the Requests header from Harness.workbook: name, URL, type, Content Type,
        // Accept, Body, query q, header X-Token and cookie sid, and a null leaves a cell empty.
        // The lower-case "post" is expected to go out as POST, and "FETCH" is the invalid type
        // reported for sheet row 4.
        XSSFWorkbook workbook = workbook(
                new String[] {"get user", base + "/users/7", "GET", null, "application/json", null, "abc", "tok", "s1"},
                new String[] {"make user", base + "/users", "post", "application/json", null, "{\"name\": \"bo\"}"},
                new String[] {"bad type", base + "/x", "FETCH"});
        // These rows land on sheet rows 2 to 8, and the fifth cell holds the JSON path or header
        // name a check reads.
        testSheet(workbook, "Checks",
                new String[] {"status", "get user", "Status Code (Equals)", "200"},
                new String[] {"body", "make user", "Body (Contains)", "/users"},
                new String[] {"json", "get user", "JSON Path (Equals)", "bob", "user.name"},
                new String[] {"header", "get user", "Header (Equals)", "yes", "X-Served"},
                new String[] {"odd keyword", "get user", "Smells (Nice)", "x"},
                new String[] {"no request", "nope", "Status Code (Equals)", "200"},
                new String[] {"skipped", "get user", "Status Code (Equals)", "500", null, null, "No"});
        save(workbook, "checks.xlsx");
    }

    @Test
    void sendsEveryRequestWithItsColumns() throws Exception {
        saveChecks();
        String out = run();
        // Each entry reads "METHOD uri | X-Token Cookie Content-Type Accept | body". So the GET
        // must carry the query, token and cookie columns, with no Content-Type.
        assertTrue(received.contains("GET /users/7?q=abc | tok sid=s1 null application/json | "), received.toString());
        assertTrue(received.contains("POST /users | null null application/json */* | {\"name\": \"bo\"}"),
                received.toString());
        // Only two entries: the FETCH row is reported, not sent.
        assertEquals(2, received.size());
        assertTrue(out.contains("ERROR: Invalid request type (file checks, sheet Requests, row 4"), out);
    }

    @Test
    void checksEveryRowByItsKeyword() throws Exception {
        saveChecks();
        String out = run();
        assertTrue(out.contains("PASS checks / Checks / row 2: status"), out);
        assertTrue(out.contains("PASS checks / Checks / row 3: body"), out);
        // The API always answers with user.name "ann", so the JSON Path check on sheet row 4 fails
        // and reports status code 200.
        assertTrue(out.contains("FAIL checks / Checks / row 4: json [request get user, keyword JSON Path (Equals)]"
                + " expected: bob actual: ann status code: 200"), out);
        assertTrue(out.contains("PASS checks / Checks / row 5: header"), out);
        assertTrue(out.contains("expected: ERROR: Unrecognized keyword Smells (Nice)"), out);
        assertTrue(out.contains("FAIL checks / Checks / row 7: no request [request nope, keyword Status Code (Equals)]"
                + " expected: Invalid request"), out);
        // Sheet row 8 has Run set to No and must not appear in the output at all.
        assertTrue(!out.contains("row 8"), out);
    }

    @Test
    void writesResultsThatAddUpOverRuns() throws Exception {
        saveChecks();
        run();
        run();
        assertEquals("Total Runs,Pass,Fail,Error,Latest Run Status", results("checks.xlsx", "Checks", 0));
        // results() takes a zero-based row, so index 1 is sheet row 2, the status test, which
        // passed in both runs.
        assertEquals("2,2,0,0,Pass", results("checks.xlsx", "Checks", 1));
        assertEquals("2,0,2,0,Fail", results("checks.xlsx", "Checks", 3));
        assertEquals("2,0,0,2,ERROR", results("checks.xlsx", "Checks", 5));
        // The skipped row gets no result cells, which read back as empty texts.
        assertEquals(",,,,", results("checks.xlsx", "Checks", 7));
        try (XSSFWorkbook workbook = new XSSFWorkbook(new FileInputStream("tests/checks.xlsx"))) {
            // Index 20 is column U, filled green on a pass and red on a fail.
            assertEquals(IndexedColors.GREEN.getIndex(),
                    workbook.getSheet("Checks").getRow(1).getCell(20).getCellStyle().getFillForegroundColor());
            assertEquals(IndexedColors.RED.getIndex(),
                    workbook.getSheet("Checks").getRow(3).getCell(20).getCellStyle().getFillForegroundColor());
        }
    }

    @Test
    void printsEachFilesCountsAndTheTotals() throws Exception {
        saveChecks();
        save(workbook(new String[] {"get user", base + "/users/7", "GET"}), "requests only.xlsx");
        String out = run();
        // "3 request rows" includes the FETCH row. The second workbook has no test sheet, so the
        // totals match the checks file's own numbers.
        assertTrue(out.contains(" of checks: 3 request rows, 5 tests, 3 failed, 1 errors"), out);
        assertTrue(out.contains(" of requests only: 1 request rows, 0 tests, 0 failed, 0 errors"), out);
        assertTrue(out.contains(">>> Finished: 2 files, 5 tests, 3 failed, 1 errors"), out);
    }

    @Test
    void reportsAMissingTestsFolder() throws Exception {
        Files.delete(Path.of("tests"));
        String out = run();
        assertTrue(out.contains("ERROR: Make sure tests folder exists in project dir."), out);
        assertTrue(out.contains(">>> Finished: 0 files, 0 tests, 0 failed, 0 errors"), out);
    }
}
