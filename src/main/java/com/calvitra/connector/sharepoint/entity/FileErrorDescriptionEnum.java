/*
 * Maps three kinds of file-access failure (missing, forbidden, and any other) to fixed user-facing
 * messages, which are read through getMessage.
 */
package com.calvitra.connector.sharepoint.entity;

public enum FileErrorDescriptionEnum {
    FILE_NOT_FOUND("This file no longer exists, it may have been moved or deleted. Please check with your administrator."),
    FILE_NO_PERMISSION("You do not have permission to access this file. Please check your access rights or contact your administrator for assistance"),
    FILE_GENERIC_ERROR("Could not access file, it may have been moved or deleted. Please check with your administrator.");

    private final String message;

    FileErrorDescriptionEnum(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
