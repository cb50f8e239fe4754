package unnamed;

/**
 * What a failed check saw: the response's status code and body, and the expected and actual
 * values that Reporter.record prints.
 */
public record ResponseResult(int statusCode, String responseBody, String expected, String actual) {
}
