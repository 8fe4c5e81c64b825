/*
 * Holds one HTTP response body in two forms, UTF-8 text and raw bytes, so callers can use either
 * without reading the stream twice.
 */
package com.calvitra.connector.sharepoint.entity;

public class EntityResponse {
    private String stringContent;
    private byte[] byteContent;

    public String getStringContent() {
        return stringContent;
    }

    public byte[] getByteContent() {
        return byteContent;
    }

    public void setStringContent(String stringContent) {
        this.stringContent = stringContent;
    }

    public void setByteContent(byte[] byteContent) {
        this.byteContent = byteContent;
    }

    /**
     * Stores the array reference as given, without copying it.
     */
    public EntityResponse(String stringContent, byte[] byteContent) {
        this.stringContent = stringContent;
        this.byteContent = byteContent;
    }

}
