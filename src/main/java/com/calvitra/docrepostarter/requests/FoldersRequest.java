/*
 * Carries a required Site, a path and an access token, along with the inherited connection,
 * refresh token and client secret fields.
 */
package com.calvitra.docrepostarter.requests;

import com.calvitra.docrepostarter.responses.Site;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;

public class FoldersRequest extends RefreshTokenRequest {

    @NotNull
    private Site site;
    @NotBlank
    private String path;
    @NotBlank
    private String accessToken;

    /**
     * Fields are assigned directly instead of through the setters, so an override of setSite,
     * setPath or setAccessToken does not run here. The parameter order matches DocumentRequest.
     */
    public FoldersRequest(String sharepointUrl, Site site, String path, String accessToken, String tenantId, String clientId, String scope, String refreshToken, String clientSecret) {
        super(sharepointUrl, tenantId, clientId, scope, refreshToken, clientSecret);
        this.site = site;
        this.path = path;
        this.accessToken = accessToken;
    }

    public Site getSite() {
        return site;
    }
    public String getPath() {
        return path;
    }
    public String getAccessToken() {
        return accessToken;
    }

    public void setSite(Site site) {
        this.site = site;
    }
    public void setPath(String path) {
        this.path = path;
    }
    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }
}
