/*
 * Extends the connection fields with a refresh token and a client secret, both @NotBlank. It is
 * the parent of the request types here that also carry an access token.
 */
package com.calvitra.docrepostarter.requests;

import jakarta.validation.constraints.NotBlank;

public class RefreshTokenRequest extends BaseRequest {

    @NotBlank
    private String refreshToken;

    @NotBlank
    private String clientSecret;

    public RefreshTokenRequest(String sharepointUrl, String tenantId, String clientId, String scope, String refreshToken, String clientSecret) {
        super(sharepointUrl, tenantId, clientId, scope);
        setRefreshToken(refreshToken);
        setClientSecret(clientSecret);
    }

    /**
     * Leaves all six fields null, so each must be set through a setter before validation can pass.
     */
    public RefreshTokenRequest() {

    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public String getClientSecret() {
        return clientSecret;
    }

    public void setRefreshToken(String refreshToken) {
        this.refreshToken = refreshToken;
    }

    public void setClientSecret(String clientSecret) {
        this.clientSecret = clientSecret;
    }
}
