/*
 * Checked exception for failed directory checks, staging setup, page steps or the CSV download.
 */
package com.calvitra.vtopportunitiesdownloader;

public class OpportunityDownloadException extends Exception {

    public OpportunityDownloadException(String message) {
        super(message);
    }

    public OpportunityDownloadException(String message, Exception cause) {
        super(message, cause);
    }

}
