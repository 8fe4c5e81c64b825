/*
 * Bundles the four connection fields inherited from BaseRequest with a redirect URL, a code and a
 * client secret, each marked @NotBlank.
 */
package com.calvitra.docrepostarter.requests;

import jakarta.validation.constraints.NotBlank;

public class AccessTokenRequest extends BaseRequest {

    @NotBlank
    private String redirectUrl;

    @NotBlank
    private String code;

    @NotBlank
    private String clientSecret;

    public AccessTokenRequest(String sharepointUrl, String tenantId, String clientId, String scope, String redirectUrl, String code, String clientSecret) {
        super(sharepointUrl, tenantId, clientId, scope);
        setRedirectUrl(redirectUrl);
        setCode(code);
        setClientSecret(clientSecret);
    }


    public String getRedirectUrl() {
        return redirectUrl;
    }

    public String getCode() {
        return code;
    }

    public String getClientSecret() {
        return clientSecret;
    }

    public void setRedirectUrl(String redirectUrl) {
        this.redirectUrl = redirectUrl;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setClientSecret(String clientSecret) {
        this.clientSecret = clientSecret;
    }
}
