/*
 * Holds the four connection values that every request type in this package inherits. Each is
 * marked @NotBlank, so a Bean Validation pass over any subclass instance also checks them.
 */
package com.calvitra.docrepostarter.requests;

import jakarta.validation.constraints.NotBlank;

public abstract class BaseRequest {

    @NotBlank
    private String sharepointUrl;

    @NotBlank
    private String tenantId;

    @NotBlank
    private String clientId;

    @NotBlank
    private String scope;

    public String getSharepointUrl() {
        return sharepointUrl;
    }

    public String getTenantId() {
        return tenantId;
    }

    public String getClientId() {
        return clientId;
    }

    public String getScope() {
        return scope;
    }

    public void setSharepointUrl(String sharepointUrl) {
        this.sharepointUrl = sharepointUrl;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public void setScope(String scope) {
        this.scope = scope;
    }

    /**
     * Leaves all four fields null, so an object built this way fails validation until each setter
     * has been given non-blank text. RefreshTokenRequest's no-argument constructor reaches this
     * one implicitly.
     */
    public BaseRequest() { }

    public BaseRequest(
            String sharepointUrl,
            String tenantId,
            String clientId,
            String scope
    ) {
        this.sharepointUrl = sharepointUrl;
        this.tenantId = tenantId;
        this.clientId = clientId;
        this.scope = scope;
    }

}
