/*
 * Reads config.properties once at construction. Each getter then answers from it, trimming the
 * text and falling back to a default when the key is absent.
 */
package unnamed;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The settings of a run, read from config.properties in the working directory; without that file
 * every setting keeps its default.
 */
public class RunConfig {

    private final Properties properties = new Properties();

    public RunConfig() {
        try (InputStream in = new FileInputStream("config.properties")) {
            properties.load(in);
        } catch (IOException e) {
            // No settings file: the defaults apply.
        }
    }

    private String get(String key, String defaultValue) {
        // Both a set value and the default are trimmed, so "parallel= true " still reads as true.
        return properties.getProperty(key, defaultValue).trim();
    }

    public String getMode() {
        return get("mode", "excel");
    }

    public boolean isParallel() {
        // Boolean.parseBoolean gives true only for "true" in any letter case, so a value such as
        // "yes" or "1" turns the flag off.
        return Boolean.parseBoolean(get("parallel", "false"));
    }

    public boolean isSaveResults() {
        return Boolean.parseBoolean(get("saveResults", "true"));
    }

    public boolean isTimed() {
        return Boolean.parseBoolean(get("timed", "false"));
    }

    public boolean isDryRun() {
        return Boolean.parseBoolean(get("dryRun", "false"));
    }

    public String getDriveFolder() {
        return get("driveFolder", "");
    }

    public String getCredentials() {
        return get("credentials", "credentials.json");
    }

    public String getSheetsUrl() {
        return get("sheetsUrl", "");
    }

    public String getLicenseKey() {
        return get("licenseKey", "");
    }
}
