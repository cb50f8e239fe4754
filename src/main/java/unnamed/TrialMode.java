package unnamed;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

/**
 * Trial limits stay on unless the licence key decrypts to an expiry date that is not past.
 */
public class TrialMode {

    static boolean active = true;

    static void applyLicenseKey(String licenseKey) {
        if (licenseKey == null || licenseKey.isEmpty()) {
            return;
        }
        String expiry = AesCipher.decrypt(licenseKey, AesCipher.getPassphrase());
        try {
            active = LocalDate.parse(expiry, DateTimeFormatter.ofPattern("yyyy/MM/dd")).isBefore(LocalDate.now());
        } catch (Exception e) {
            System.out.println(">>> The licence key is not valid; running in trial mode.");
        }
    }
}
