/*
 * Builds Excel workbooks in the tests folder and runs the program through Harness. It then checks
 * the results written back, the printed text and the requests collected in received. It covers
 * loop templates, parallel against sequential runs, trial limits, timing, a stop from the shutdown
 * hook and a file name with dots.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;

class ExcelModesTest extends Harness {

    /** A loop workbook: data row 2 passes, data row 3 fails its body check, one template row is skipped. */
    static void saveLoop() throws Exception {
        XSSFWorkbook workbook = workbook(
                new String[] {"user 1", base + "/users/1", "GET"},
                new String[] {"user 2", base + "/users/2", "GET"});
        testSheet(workbook, "Loop Tests",
                new String[] {"status", "Column 2", "Status Code (Equals)", "200"},
                new String[] {"path", "Column 2", "Body (Contains)", "Column 3"},
                new String[] {"skipped", "Column 2", "Status Code (Equals)", "500", null, null, "n"});
        Sheet data = workbook.createSheet("Data");
        row(data, 0, "Case", "Request", "Path");
        row(data, 1, "a", "user 1", "/users/1");
        // Row "b" requests user 2 but gives "/users/9" as the text its body must contain, which is
        // why its Body (Contains) check fails while row "a" passes.
        row(data, 2, "b", "user 2", "/users/9");
        save(workbook, "loop.xlsx");
    }

    /** A plain workbook with one test sheet of several requests. */
    static void savePlain() throws Exception {
        List<String[]> requests = new ArrayList<>();
        List<String[]> tests = new ArrayList<>();
        // Of the eight requests, i = 3 and i = 6 go to /missing/ and the rest to /users/. Even
        // rows check for status 200, and odd rows check that the body contains "/users/" plus i,
        // so r3 looks for "/users/3" though its URL is /missing/3.
        for (int i = 1; i <= 8; i++) {
            requests.add(new String[] {"r" + i, base + (i % 3 == 0 ? "/missing/" : "/users/") + i, "GET"});
            tests.add(new String[] {"t" + i, "r" + i, i % 2 == 0 ? "Status Code (Equals)" : "Body (Contains)",
                    i % 2 == 0 ? "200" : "/users/" + i});
        }
        XSSFWorkbook workbook = workbook(requests.toArray(new String[0][]));
        testSheet(workbook, "Checks", tests.toArray(new String[0][]));
        save(workbook, "plain.xlsx");
    }

    static List<String> allResults() throws Exception {
        List<String> all = new ArrayList<>();
        // A fixed order of the eight Checks rows and both loop data rows lets two runs be compared
        // list to list.
        for (int row = 1; row <= 8; row++) {
            all.add(results("plain.xlsx", "Checks", row));
        }
        all.add(results("loop.xlsx", "Data", 1));
        all.add(results("loop.xlsx", "Data", 2));
        return all;
    }

    @Test
    void runsEveryDataRowThroughTheLoopTemplate() throws Exception {
        saveLoop();
        String out = run();
        assertEquals("1,1,0,0,Pass", results("loop.xlsx", "Data", 1));
        assertEquals("1,0,1,0,Fail", results("loop.xlsx", "Data", 2));
        assertTrue(out.contains("FAIL loop / Loop Tests / row 3: Data file row 3 (b, user 2, /users/9): path"), out);
        assertTrue(received.contains("GET /users/2 | null null null */* | "), received.toString());
    }

    @Test
    void parallelGivesTheResultsOfASequentialRun() throws Exception {
        savePlain();
        saveLoop();
        String sequential = run();
        List<String> expected = allResults();
        // The folder is cleaned and the workbooks are saved again, so the parallel run starts from
        // the same unwritten files as the first run.
        cleanFolder();
        savePlain();
        saveLoop();
        config("parallel=true");
        String parallel = run();
        assertEquals(expected, allResults());
        // Only the text from ">>> Finished" onward is compared, because the lines before it can
        // come in another order when threads interleave.
        assertEquals(sequential.substring(sequential.indexOf(">>> Finished")), parallel.substring(parallel.indexOf(">>> Finished")));
    }

    @Test
    void trialModeKeepsItsLimitsWithAWrongKey() throws Exception {
        config("licenseKey=not-a-key");
        List<String[]> requests = new ArrayList<>();
        List<String[]> tests = new ArrayList<>();
        // Three workbooks of twelve requests, with three sheets of twelve tests each, exceed every
        // limit. At 2 files, 2 sheets and 10 requests and tests per file, 2 × 10 = 20 requests are
        // received and 2 × 2 × 10 = 40 tests run.
        for (int i = 1; i <= 12; i++) {
            requests.add(new String[] {"r" + i, base + "/users/" + i, "GET"});
            tests.add(new String[] {"t" + i, "r" + i, "Status Code (Equals)", "200"});
        }
        for (String name : List.of("one.xlsx", "two.xlsx", "three.xlsx")) {
            XSSFWorkbook workbook = workbook(requests.toArray(new String[0][]));
            for (String sheet : List.of("A", "B", "C")) {
                testSheet(workbook, sheet, tests.toArray(new String[0][]));
            }
            save(workbook, name);
        }
        String out = run();
        // A key that yields no parseable date leaves active at its starting value of true.
        assertTrue(TrialMode.active);
        assertEquals(20, received.size());
        assertTrue(out.contains(">>> Finished: 2 files, 40 tests, 0 failed, 0 errors"), out);
        assertTrue(out.contains("Trial version does not support more than 2 test files."), out);
        assertTrue(out.contains("Trial version does not support more than 10 requests per file."), out);
        assertTrue(out.contains("Trial version does not support more than 10 tests per file."), out);
        assertTrue(out.contains("Trial version does not support more than 2 test sheets per file."), out);
    }

    @Test
    void printsTheRunTimeWhenTimed() throws Exception {
        saveLoop();
        config("timed=true");
        String out = run();
        // Two active template rows times two data rows give 4 tests with one failure. The "ms"
        // part appears only because timed=true makes the run record a time.
        assertTrue(out.matches("(?s).*>>> Run \\d+ of loop: 2 request rows, 4 tests, 1 failed, 0 errors, \\d+ ms\n.*"), out);
    }

    @Test
    void writesNothingAfterAStop() throws Exception {
        saveLoop();
        byte[] before = Files.readAllBytes(Path.of("tests/loop.xlsx"));
        RunConfig config = new RunConfig();
        Reporter reporter = new Reporter(config);
        Thread hook = Main.stopHook(reporter);
        // Raising the count keeps the hook looping in its 50 ms sleeps, so it must still be alive
        // after 300 ms and must end once the count is lowered.
        ResultWriter.runningWriteCount++;
        hook.start();
        hook.join(300);
        assertTrue(hook.isAlive(), "the hook waits for the workbook being saved");
        ResultWriter.runningWriteCount--;
        hook.join(1000);
        assertFalse(hook.isAlive());
        // The runner then works with the stopped reporter: requests are still sent, but the
        // workbook's bytes must stay as they were.
        printed(() -> new TestFileRunner(reporter, config).runAllFiles());
        assertTrue(received.size() > 0);
        assertTrue(java.util.Arrays.equals(before, Files.readAllBytes(Path.of("tests/loop.xlsx"))));
    }

    @Test
    void savesAFileWithDotsInItsNameIntoItself() throws Exception {
        saveLoop();
        // Results must be saved into loop.v2.xlsx itself, and no loop.xlsx may appear from cutting
        // the name at its first dot.
        Files.move(Path.of("tests/loop.xlsx"), Path.of("tests/loop.v2.xlsx"));
        run();
        assertEquals("1,1,0,0,Pass", results("loop.v2.xlsx", "Data", 1));
        assertFalse(Files.exists(Path.of("tests/loop.xlsx")));
    }
}
