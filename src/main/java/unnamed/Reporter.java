/*
 * Prints each outcome, failure and error line as it happens. The synchronized reportRun adds each
 * file's TestRun counts to the totals that finish prints. Main's shutdown hook sets the stop flag,
 * and the runners read it through isStopped.
 */
package unnamed;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Prints the results of a run to standard output and keeps the totals of all files.
 */
public class Reporter {

    private final RunConfig config;
    /**
     * Hands out run ids from 1 upwards, one per nextRunId call, without a lock.
     */
    private final AtomicInteger runIds = new AtomicInteger();
    /**
     * Totals over all files, written only under reportRun's lock and read under finish's lock.
     */
    private int files;
    private int tests;
    private int failures;
    private int errors;
    /**
     * Volatile so that a stop set on the shutdown hook's thread is seen by the threads that call
     * isStopped.
     */
    private volatile boolean stopped;

    public Reporter(RunConfig config) {
        this.config = config;
    }

    /** Prints a failed check and counts it against its file's run. */
    public Outcome record(TestContext context, ResponseResult result) {
        // Counting here is what raises the file's failure count for a failed keyword. The
        // STANDARD_FAIL returned below becomes that keyword's outcome in ActionRegistry.
        context.getTestRun().countFailure();
        System.out.println("FAIL " + context.getRecordId()
                + " [request " + context.getRequestName() + ", keyword " + context.getKeyword() + "]"
                + " expected: " + result.expected() + " actual: " + result.actual()
                + " status code: " + result.statusCode());
        return Outcome.STANDARD_FAIL;
    }

    public void reportOutcome(String id, Outcome outcome, TestRun testRun) {
        System.out.println(outcome + " " + id);
    }

    public void logError(String message) {
        System.out.println(message);
    }

    public void logSetupError(String message) {
        System.out.println(message);
    }

    public void logTestError(String message, TestRun testRun, String file, String sheet, int row, String testName,
                             String request, String keyword, String rightSide, String dataName, String target) {
        testRun.countError();
        System.out.println(message + " (file " + file + ", sheet " + sheet + ", row " + row
                + ", test " + testName + ", request " + request + ", keyword " + keyword
                + ", right side " + rightSide + ", data name " + dataName + ", target " + target + ")");
    }

    public void logFatal(String message) {
        System.out.println(message);
        // Ends the JVM with status 1 after printing, so a caller such as SheetsWriter.init does
        // not go on past it.
        System.exit(1);
    }

    public void writeSummary(String fileName, int total) {
        System.out.println(">>> " + total + " test results of " + fileName + " recorded");
    }

    public synchronized void reportRun(TestRun testRun, String name) {
        files++;
        tests += testRun.getTotal();
        failures += testRun.getFailures();
        errors += testRun.getErrors();
        // The time part is printed only when recordTime stored one; an untimed run keeps -1 and
        // the part is left out.
        System.out.println(">>> Run " + testRun.getRunId() + " of " + name + ": " + testRun.getRequestsDone()
                + " request rows, " + testRun.getTotal() + " tests, " + testRun.getFailures() + " failed, "
                + testRun.getErrors() + " errors"
                + (testRun.getMillis() >= 0 ? ", " + testRun.getMillis() + " ms" : ""));
    }

    public synchronized void finish() {
        System.out.println(">>> Finished: " + files + " files, " + tests + " tests, " + failures + " failed, "
                + errors + " errors");
    }

    public void stop() {
        stopped = true;
    }

    public boolean isStopped() {
        return stopped;
    }

    public boolean isDryRun() {
        return config.isDryRun();
    }

    public int nextRunId() {
        return runIds.incrementAndGet();
    }
}
