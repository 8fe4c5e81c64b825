/*
 * Carries the details of a failed API call as a checked exception, so callers must catch or
 * declare it. The five constructors fill in more fields as they go. Any field a constructor skips
 * keeps its default: responseCode reads 0, and responseText and errorMessage read null unless a
 * setter fills them later.
 */
package com.calvitra.docrepostarter.exceptions;

public class ApiRequestException extends Exception {

    /**
     * Stays 0 when the first two constructors build the exception, so a 0 here cannot be told
     * apart from a code that was never supplied.
     */
    private int responseCode;
    private String responseText = null;
    private String errorMessage;

    public ApiRequestException(String message) {
        super(message);
    }

    public ApiRequestException(String message, Throwable cause) { super(message, cause); }

    public ApiRequestException(String message, int responseCode, String responseText) {
        super(message);
        this.responseCode = responseCode;
        this.responseText = responseText;
    }

    public ApiRequestException(String message, int responseCode, String responseText, String errorMessage) {
        super(message);
        this.responseCode = responseCode;
        this.responseText = responseText;
        this.errorMessage = errorMessage;
    }

    public ApiRequestException(String message, int responseCode, String responseText, String errorMessage, Throwable cause) {
        super(message, cause);
        this.responseCode = responseCode;
        this.responseText = responseText;
        this.errorMessage = errorMessage;
    }

    public int getResponseCode() { return responseCode; }
    public String getResponseText() { return responseText; }
    public String getErrorMessage() { return errorMessage; }
    public void setResponseCode(int responseCode) { this.responseCode = responseCode; }
    public void setResponseText(String responseText) { this.responseText = responseText; }
    public void setErrorMessage(String errorMessage) { this.errorMessage = errorMessage; }
}
