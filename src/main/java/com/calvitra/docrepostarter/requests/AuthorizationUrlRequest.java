/*
 * Bundles the four inherited connection fields with a redirect URL, a response type and a response
 * mode, each required to be non-blank once validated.
 */
package com.calvitra.docrepostarter.requests;

import jakarta.validation.constraints.NotBlank;

public class AuthorizationUrlRequest extends BaseRequest {

    @NotBlank
    private String redirectUrl;

    @NotBlank
    private String responseType;

    @NotBlank
    private String responseMode;

    public AuthorizationUrlRequest(
            String sharepointUrl,
            String tenantId,
            String clientId,
            String scope,
            String responseType,
            String redirectUrl,
            String responseMode
    ) {
        super(sharepointUrl, tenantId, clientId, scope);
        setResponseType(responseType);
        setRedirectUrl(redirectUrl);
        setResponseMode(responseMode);
    }


    public String getRedirectUrl() {
        return redirectUrl;
    }

    public String getResponseType() {
        return responseType;
    }

    public String getResponseMode() {
        return responseMode;
    }

    public void setRedirectUrl(String redirectUrl) {
        this.redirectUrl = redirectUrl;
    }

    public void setResponseType(String responseType) {
        this.responseType = responseType;
    }

    public void setResponseMode(String responseMode) {
        this.responseMode = responseMode;
    }
}
