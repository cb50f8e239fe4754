/*
 * Outcomes a keyword check returns; Reporter.record gives STANDARD_FAIL.
 */
package unnamed;

public enum Outcome {
    PASS,
    STANDARD_FAIL,
    UNDETERMINED
}
