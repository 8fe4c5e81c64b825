/*
 * Adds raw document bytes to the token fields the superclass receives; the array is stored and
 * returned as is, without copying.
 */
package com.calvitra.docrepostarter.responses;

public class DocumentResponse extends AccessTokenResponse {
    private byte[] documentBytes;

    public DocumentResponse(byte[] documentBytes, String accessToken, String refreshToken, String expiresIn) {
        super(accessToken, refreshToken, expiresIn);
        this.documentBytes = documentBytes;
    }

    public void setDocumentBytes(byte[] documentBytes) {
        this.documentBytes = documentBytes;
    }

    public byte[] getDocumentBytes() {
        return this.documentBytes;
    }
}
