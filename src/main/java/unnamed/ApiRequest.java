/*
 * Holds one request row's settings and, once it has run, its response and an error flag. The
 * runners fill it through the setters and the three maps, and the keyword checks in ActionRegistry
 * read getResponse to judge it.
 */
package unnamed;

import io.restassured.response.Response;

import java.util.HashMap;
import java.util.Map;

/**
 * One row of a workbook's request sheet and the response it got.
 */
public class ApiRequest {

    private final RunConfig config;
    /**
     * Every text field starts as "" rather than null, so a field that was never set reads as empty
     * text.
     */
    private String name = "";
    private String url = "";
    private String requestType = "";
    private String contentType = "";
    private String accept = "";
    private String body = "";
    /**
     * The maps are final and the getters return them as they are, so callers add query parameters,
     * headers and cookies by writing into the returned map.
     */
    private final Map<String, String> queryParams = new HashMap<>();
    private final Map<String, String> headers = new HashMap<>();
    private final Map<String, String> cookies = new HashMap<>();
    private int rowNumber;
    /**
     * Stays null until setResponse is called; the keyword checks call methods on getResponse
     * directly, so it must be set before any check runs on this request.
     */
    private Response response;
    private boolean error;

    public ApiRequest(RunConfig config) {
        this.config = config;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getRequestType() {
        return requestType;
    }

    public void setRequestType(String requestType) {
        this.requestType = requestType;
    }

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public String getAccept() {
        return accept;
    }

    public void setAccept(String accept) {
        this.accept = accept;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public Map<String, String> getQueryParams() {
        return queryParams;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public Map<String, String> getCookies() {
        return cookies;
    }

    public int getRowNumber() {
        return rowNumber;
    }

    public void setRowNumber(int rowNumber) {
        this.rowNumber = rowNumber;
    }

    public Response getResponse() {
        return response;
    }

    public void setResponse(Response response) {
        this.response = response;
    }

    public boolean hasError() {
        return error;
    }

    public void setError(boolean error) {
        this.error = error;
    }
}
