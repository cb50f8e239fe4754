/*
 * Shared base for the run tests. It provides a loopback HTTP server that records every request and
 * answers with fixed JSON, and a reset of the working folder before each test. It also has
 * builders that save request and test workbooks into ./tests, a reader for the result columns, and
 * run(), which calls Main in this JVM and captures what it prints. The server fields and received
 * are static, so all tests of a subclass share them; tests prepare their files first, then call
 * run(), then inspect the recorded requests, the output or the saved file.
 */
package unnamed;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;

/**
 * The tests' API on this machine, their working folder (surefire starts them in target/test-work,
 * since the runner reads ./tests and ./config.properties) and a run wired as Main wires it.
 */
abstract class Harness {

    static HttpServer api;
    static String base;
    /** "METHOD path?query | header values | body" of every request the API got. */
    static final Queue<String> received = new ConcurrentLinkedQueue<>();

    @BeforeAll
    static void startApi() throws IOException {
        // Port 0 lets the system pick a free port. base is built from the bound port after start,
        // so request URLs can only be made once startApi has run.
        api = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        api.createContext("/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // Header values appear in a fixed order (X-Token, Cookie, Content-Type, Accept), and
            // an absent header prints as null.
            received.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " | "
                    + exchange.getRequestHeaders().getFirst("X-Token") + " " + exchange.getRequestHeaders().getFirst("Cookie")
                    + " " + exchange.getRequestHeaders().getFirst("Content-Type") + " " + exchange.getRequestHeaders().getFirst("Accept")
                    + " | " + body);
            String path = exchange.getRequestURI().getPath();
            // Every path gets the same user name "ann", and the echoed path is what Body
            // (Contains) checks such as /users match against.
            byte[] out = ("{\"path\": \"" + path + "\", \"user\": {\"name\": \"ann\"}}").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("X-Served", "yes");
            // Paths under /missing answer 404 and all others answer 200; the X-Served: yes header
            // is sent in both cases.
            exchange.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200, out.length);
            exchange.getResponseBody().write(out);
            exchange.close();
        });
        api.start();
        base = "http://127.0.0.1:" + api.getAddress().getPort();
    }

    @AfterAll
    static void stopApi() {
        api.stop(0);
    }

    @BeforeEach
    void cleanFolder() throws IOException {
        // Clearing received keeps request counts per test. Deleting config.properties means a test
        // that never calls config runs with no config file.
        received.clear();
        Files.deleteIfExists(Path.of("config.properties"));
        // listFiles returns null when ./tests is absent, so an empty array is used before the
        // folder is created again.
        File[] files = new File("tests").listFiles();
        for (File file : files == null ? new File[0] : files) {
            Files.delete(file.toPath());
        }
        Files.createDirectories(Path.of("tests"));
    }

    static void config(String... lines) throws IOException {
        Files.write(Path.of("config.properties"), List.of(lines));
    }

    static void row(Sheet sheet, int rowIndex, String... values) {
        Row row = sheet.createRow(rowIndex);
        for (int col = 0; col < values.length; col++) {
            // A null value leaves the cell uncreated rather than holding empty text.
            if (values[col] != null) {
                row.createCell(col).setCellValue(values[col]);
            }
        }
    }

    /** A workbook whose request sheet holds the given rows under the usual header. */
    static XSSFWorkbook workbook(String[]... requests) {
        XSSFWorkbook workbook = new XSSFWorkbook();
        Sheet sheet = workbook.createSheet("Requests");
        row(sheet, 0, "Request Name", "URL", "Request Type", "Content Type", "Accept", "Body",
                "Query Param q", "Header X-Token", "Cookie sid");
        for (int i = 0; i < requests.length; i++) {
            // Request i goes on row i + 1, below the header, so the first request becomes sheet
            // row 2.
            row(sheet, i + 1, requests[i]);
        }
        return workbook;
    }

    /** A test sheet with the given rows under the usual header. */
    static Sheet testSheet(XSSFWorkbook workbook, String name, String[]... tests) {
        Sheet sheet = workbook.createSheet(name);
        row(sheet, 0, "Test Name", "Request", "Keyword", "Right Side", "Data Name", "Target", "Run");
        for (int i = 0; i < tests.length; i++) {
            row(sheet, i + 1, tests[i]);
        }
        return sheet;
    }

    static void save(XSSFWorkbook workbook, String fileName) throws IOException {
        try (FileOutputStream out = new FileOutputStream("tests/" + fileName)) {
            workbook.write(out);
        }
    }

    /** Columns P to S and U of that row (T, the time, left out), as the sheet shows them. */
    static String results(String fileName, String sheetName, int rowIndex) throws IOException {
        try (XSSFWorkbook workbook = new XSSFWorkbook(new FileInputStream("tests/" + fileName))) {
            Row row = SheetUtils.getRow(workbook.getSheet(sheetName), rowIndex);
            StringBuilder text = new StringBuilder();
            // Indices 15 to 18 are columns P to S and 20 is U. A comma follows each of the four,
            // so a row without results reads ",,,,".
            for (int col : new int[] {15, 16, 17, 18}) {
                text.append(SheetUtils.readText(row, col)).append(",");
            }
            return text + SheetUtils.readText(row, 20);
        }
    }

    /** Runs Main with the settings of config.properties and returns what it printed. */
    static String run() {
        return printed(() -> Main.main(new String[0]));
    }

    static String printed(Runnable job) {
        PrintStream standardOut = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // With autoflush on, all printed text is in the buffer when the job returns. Restoring
        // System.out in finally sends later output to the console even if the job throws.
        System.setOut(new PrintStream(out, true, StandardCharsets.UTF_8));
        try {
            job.run();
        } finally {
            System.setOut(standardOut);
        }
        return out.toString(StandardCharsets.UTF_8);
    }
}
