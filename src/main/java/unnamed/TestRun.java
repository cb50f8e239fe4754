package unnamed;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * The counts of one file's run. Parallel mode updates them from several threads.
 */
public class TestRun {

    private final RunConfig config;
    private final String fileName;
    private final int runId;
    private final AtomicInteger requestsDone = new AtomicInteger();
    private final AtomicInteger total = new AtomicInteger();
    private final AtomicInteger failures = new AtomicInteger();
    private final AtomicInteger errors = new AtomicInteger();
    private long millis = -1;

    public TestRun(Reporter reporter, RunConfig config, String fileName, int runId) {
        this.config = config;
        this.fileName = fileName;
        this.runId = runId;
    }

    public String getFileName() {
        return fileName;
    }

    public int getRunId() {
        return runId;
    }

    /** One more request row is done. */
    public void advance() {
        requestsDone.incrementAndGet();
    }

    /** All request rows up to this one are done. */
    public void advanceTo(int row) {
        requestsDone.set(row);
    }

    public int getRequestsDone() {
        return requestsDone.get();
    }

    /** One more test has run. */
    public void increment() {
        total.incrementAndGet();
    }

    public int getTotal() {
        return total.get();
    }

    public void countFailure() {
        failures.incrementAndGet();
    }

    public int getFailures() {
        return failures.get();
    }

    public void countError() {
        errors.incrementAndGet();
    }

    public int getErrors() {
        return errors.get();
    }

    public boolean isTimed() {
        return config.isTimed();
    }

    public void recordTime(String name, long millis) {
        this.millis = millis;
    }

    /** The run's time in milliseconds, or -1 when it was not timed. */
    public long getMillis() {
        return millis;
    }
}
