package unnamed;

/**
 * Starts a run with the settings of config.properties: the Excel files of ./tests, or the Google
 * spreadsheets of a Drive folder when mode=sheets.
 */
public class Main {

    public static void main(String[] args) {
        RunConfig config = new RunConfig();
        TrialMode.applyLicenseKey(config.getLicenseKey());
        Reporter reporter = new Reporter(config);
        Runtime.getRuntime().addShutdownHook(stopHook(reporter));
        if (config.getMode().equalsIgnoreCase("sheets")) {
            new SheetTestRunner(reporter, config).runAll();
        } else {
            new TestFileRunner(reporter, config).runAllFiles();
        }
    }

    /** On Ctrl+C: no result is written after the stop, and a workbook being saved is finished first. */
    static Thread stopHook(Reporter reporter) {
        return new Thread(() -> {
            reporter.stop();
            while (ResultWriter.runningWriteCount > 0) {
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    return;
                }
            }
        });
    }
}
