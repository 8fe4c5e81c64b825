/*
 * Unchecked exception for path failures, with an optional cause kept for the stack trace.
 */
package com.calvitra.connector.sharepoint.exception;

public class SharePointPathException extends RuntimeException {

    public SharePointPathException(String message) {
        super(message);
    }

    public SharePointPathException(String message, Throwable cause) {
        super(message, cause);
    }
}
