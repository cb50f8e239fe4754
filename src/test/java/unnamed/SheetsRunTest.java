/*
 * Runs the program in Sheets mode against a Python stub that keeps each spreadsheet as a JSON file
 * in sheets-data. The stub's error stream goes to sheets-stub.log, where batchUpdate calls are
 * counted. startStub launches the stub once per class and writes credentials pointing at it, and
 * cleanData empties the data folder and the log before every test. Tests save spreadsheets with
 * spreadsheet(), run Main through runSheets with the lines from settings(), and then check the
 * report, the requests the harness API got, or the results the stub saved.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The Sheets mode against stubs/sheets_stub.py, started on a free port with a data folder of its own. */
class SheetsRunTest extends Harness {

    static final Path DATA = Path.of("sheets-data");
    static final Path STUB_LOG = Path.of("sheets-stub.log");
    static Process stub;
    static int port;

    @BeforeAll
    static void startStub() throws Exception {
        Files.createDirectories(DATA);
        // The port comes from a socket bound to port 0 and closed again; the stub then binds that
        // number.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        stub = new ProcessBuilder("python3", "../../stubs/sheets_stub.py", String.valueOf(port), DATA.toString())
                .redirectError(STUB_LOG.toFile()).start();
        // Every occurrence of 8765 in the credentials template becomes the chosen port, saved as
        // the file that settings() names.
        String credentials = Files.readString(Path.of("../../stubs/credentials.json")).replace("8765", String.valueOf(port));
        Files.writeString(Path.of("sheets-credentials.json"), credentials);
        // Polls until the stub accepts a connection. A failure at tries 0 to 100 sleeps 50 ms and
        // the one at 101 is rethrown, giving about 102 attempts over roughly five seconds.
        for (int tries = 0; ; tries++) {
            try (Socket socket = new Socket("127.0.0.1", port)) {
                break;
            } catch (IOException e) {
                if (tries > 100) {
                    throw e;
                }
                Thread.sleep(50);
            }
        }
    }

    @AfterAll
    static void stopStub() {
        stub.destroy();
    }

    @BeforeEach
    void cleanData() throws IOException {
        for (File file : DATA.toFile().listFiles()) {
            Files.delete(file.toPath());
        }
        // Truncating the log makes batchUpdates count only this test's calls.
        Files.writeString(STUB_LOG, "");
    }

    static List<String> settings(String... more) {
        List<String> lines = new ArrayList<>(List.of("mode=sheets", "driveFolder=tests-folder",
                "credentials=sheets-credentials.json", "sheetsUrl=http://127.0.0.1:" + port + "/"));
        // Extra lines follow the four base lines, so a key given again, such as driveFolder,
        // appears twice in the file.
        lines.addAll(Arrays.asList(more));
        return lines;
    }

    /** Saves a spreadsheet: each sheet is a title followed by its rows. */
    static void spreadsheet(String id, String title, String folder, Object[]... sheets) throws IOException {
        List<Map<String, Object>> sheetList = new ArrayList<>();
        for (Object[] sheet : sheets) {
            // Element 0 of each sheet array is its title and the rest are its rows. The
            // spreadsheet is saved as DATA/<id>.json with its title and folder.
            sheetList.add(Map.of("title", sheet[0], "values", Arrays.asList(sheet).subList(1, sheet.length)));
        }
        Files.writeString(DATA.resolve(id + ".json"),
                new Gson().toJson(Map.of("title", title, "folder", folder, "sheets", sheetList)));
    }

    static Object[] requests(String... namesAndPaths) {
        List<Object> sheet = new ArrayList<>(List.of("Requests", List.of("Request Name", "URL", "Request Type", "end", "x")));
        for (int i = 0; i < namesAndPaths.length; i += 2) {
            // Arguments come in name and path pairs, and each pair becomes a GET row whose URL is
            // base plus the path.
            sheet.add(List.of(namesAndPaths[i], base + namesAndPaths[i + 1], "GET"));
        }
        return sheet.toArray();
    }

    static Object[] tests(String title, List<?>... rows) {
        List<Object> sheet = new ArrayList<>(List.of(title, List.of("Test Name", "Request", "Keyword", "Right Side", "Data Name", "Target", "Run")));
        sheet.addAll(Arrays.asList(rows));
        return sheet.toArray();
    }

    /** Columns P to S and U of a row of a saved spreadsheet. */
    static String results(String id, int sheet, int row) throws IOException {
        Map<?, ?> spreadsheet = new Gson().fromJson(Files.readString(DATA.resolve(id + ".json")), Map.class);
        List<?> values = (List<?>) ((List<?>) ((Map<?, ?>) ((List<?>) spreadsheet.get("sheets")).get(sheet)).get("values")).get(row);
        // A row shorter than 21 values has no U cell and yields "". Otherwise P to S print in list
        // form, as in "[2, 2, 0, 0] Pass".
        return values.size() < 21 ? "" : values.subList(15, 19) + " " + values.get(20);
    }

    static String runSheets(String... moreSettings) throws IOException {
        Files.write(Path.of("config.properties"), settings(moreSettings));
        return run();
    }

    static void saveChecks(String id, String title, String folder) throws IOException {
        // The single request goes to /users/<id>, so the API sees one request per spreadsheet run.
        spreadsheet(id, title, folder, requests("user", "/users/" + id),
                tests("Checks", List.of("status", "user", "Status Code (Equals)", "200"),
                        List.of("name", "user", "JSON Path (Equals)", "bob", "user.name"),
                        List.of("odd", "user", "Smells", "1"),
                        List.of("skipped", "user", "Status Code (Equals)", "500", "", "", "No")));
    }

    static long batchUpdates() throws IOException {
        return Files.readAllLines(STUB_LOG).stream().filter(line -> line.contains("values:batchUpdate")).count();
    }

    @Test
    void runsEverySpreadsheetOfTheFolder() throws Exception {
        saveChecks("a", "Sheet A", "tests-folder");
        saveChecks("b", "Sheet B", "tests-folder");
        saveChecks("c", "Sheet C", "elsewhere");
        // Spreadsheet c sits in another folder, so only a and b run. Their three run tests each
        // make 6, and name plus odd in each file make 4 failed.
        String out = runSheets();
        assertTrue(out.contains("PASS Sheet A / Checks / row 2: status"), out);
        assertTrue(out.contains("FAIL Sheet B / Checks / row 3: name [request user, keyword JSON Path (Equals)] expected: bob actual: ann"), out);
        assertFalse(out.contains("Sheet C"), out);
        assertEquals(2, received.size(), received.toString());
        assertTrue(out.contains(">>> Finished: 2 files, 6 tests, 4 failed, 0 errors"), out);
    }

    @Test
    void writesResultsBackInOneBatchThatAddUp() throws Exception {
        saveChecks("a", "Sheet A", "tests-folder");
        runSheets();
        runSheets();
        // Sheet index 1 is Checks. After two runs, status passed twice, name failed twice, the odd
        // keyword errored twice, and skipped row 4 got nothing.
        assertEquals("[2, 2, 0, 0] Pass", results("a", 1, 1));
        assertEquals("[2, 0, 2, 0] Fail", results("a", 1, 2));
        assertEquals("[2, 0, 0, 2] ERROR", results("a", 1, 3));
        assertEquals("", results("a", 1, 4));
        // One spreadsheet run twice gives two batchUpdate calls, one per run.
        assertEquals(2, batchUpdates());
    }

    @Test
    void dryRunWritesNothingBack() throws Exception {
        saveChecks("a", "Sheet A", "tests-folder");
        byte[] before = Files.readAllBytes(DATA.resolve("a.json"));
        String out = runSheets("dryRun=true");
        assertTrue(out.contains("FAIL Sheet A / Checks / row 3: name"), out);
        assertEquals(0, batchUpdates());
        // A byte-for-byte comparison shows dryRun left the stored file untouched while still
        // printing results.
        assertTrue(Arrays.equals(before, Files.readAllBytes(DATA.resolve("a.json"))));
    }

    @Test
    void writesOneResultPerLoopDataRow() throws Exception {
        // Data row a sends u1 to /users/1, whose echoed body contains "/users/1", so it passes.
        // Row b sends u2 to /users/2 but expects "/users/9", so its path test fails.
        spreadsheet("loop", "Loop", "tests-folder", requests("u1", "/users/1", "u2", "/users/2"),
                tests("Loop Tests", List.of("status", "Column 2", "Status Code (Equals)", "200"),
                        List.of("path", "Column 2", "Body (Contains)", "Column 3"),
                        List.of("skipped", "Column 2", "Status Code (Equals)", "500", "", "", "n")),
                new Object[] {"Data", List.of("Case", "Request", "Path"), List.of("a", "u1", "/users/1"), List.of("b", "u2", "/users/9")});
        String out = runSheets();
        // Results land on sheet index 2, the Data sheet, with one result per data row.
        assertEquals("[1, 1, 0, 0] Pass", results("loop", 2, 1));
        assertEquals("[1, 0, 1, 0] Fail", results("loop", 2, 2));
        assertTrue(out.contains("FAIL Loop / Loop Tests / row 3: Data file row 3 (b, u2, /users/9): path"), out);
    }

    /** Three spreadsheets, each with 12 requests and 3 test sheets of 12 tests: more than the trial limits. */
    static List<String> runTooMuch(String... moreSettings) throws Exception {
        List<String> requests = new ArrayList<>();
        List<List<?>> tests = new ArrayList<>();
        for (int i = 1; i <= 12; i++) {
            // Every third request goes to /missing/ and gets 404, so r3, r6, r9 and r12 fail their
            // status check.
            requests.addAll(List.of("r" + i, (i % 3 == 0 ? "/missing/" : "/users/") + i));
            tests.add(List.of("t" + i, "r" + i, "Status Code (Equals)", "200"));
        }
        List<?>[] rows = tests.toArray(new List<?>[0]);
        for (String id : List.of("one", "two", "three")) {
            spreadsheet(id, id, "tests-folder", requests(requests.toArray(new String[0])),
                    tests("A", rows), tests("B", rows), tests("C", rows));
        }
        // Element 0 is the printed output, and elements 1 to 12 are the results of rows 1 to 12 of
        // sheet A in spreadsheet one.
        List<String> results = new ArrayList<>(List.of(runSheets(moreSettings)));
        for (int row = 1; row <= 12; row++) {
            results.add(results("one", 1, row));
        }
        return results;
    }

    @Test
    void runsInParallelWithinTheTrialLimits() throws Exception {
        List<String> sequential = runTooMuch();
        received.clear();
        List<String> parallel = runTooMuch("parallel=true");
        // spreadsheet() rewrites each file, so both runs start from fresh counts and must write
        // the same results.
        assertEquals(sequential.subList(1, 13), parallel.subList(1, 13));
        // Index 11 is row 11, beyond the ten-test limit, so it holds no result.
        assertEquals("", parallel.get(11));
        // Two files times ten requests make 20. The 40 tests are 2 files × 2 sheets × 10, and r3,
        // r6 and r9 failing in each of the 4 sheets make 12.
        assertEquals(20, received.size());
        String out = parallel.get(0);
        assertTrue(out.contains(">>> Finished: 2 files, 40 tests, 12 failed, 0 errors"), out);
        for (String limit : List.of("2 test files", "10 requests per file", "10 tests per file", "2 test sheets per file")) {
            assertTrue(out.contains("Trial version does not support more than " + limit), out);
        }
    }

    @Test
    void endsWithAFatalErrorWhenTheFolderCannotBeRead() throws Exception {
        Files.write(Path.of("config.properties"), settings("driveFolder=no-such-folder"));
        // Main runs in a child JVM with the test classpath and working folder; the test reads its
        // merged output and exit status.
        Process main = new ProcessBuilder("java", "-cp", System.getProperty("java.class.path"), "unnamed.Main")
                .redirectErrorStream(true).start();
        String out = new String(main.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(1, main.waitFor());
        assertTrue(out.contains("FATAL DRIVE ERROR"), out);
    }
}
