/*
 * Adds a required Site, a file path and an access token on top of the inherited connection,
 * refresh token and client secret fields.
 */
package com.calvitra.docrepostarter.requests;

import com.calvitra.docrepostarter.responses.Site;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;

public class DocumentRequest extends RefreshTokenRequest {

    @NotNull
    private Site site;
    @NotBlank
    private String filePath;
    @NotBlank
    private String accessToken;

    /**
     * Uses the same argument layout as FoldersRequest, with filePath in the path slot.
     */
    public DocumentRequest(String sharepointUrl, Site site, String filePath, String accessToken, String tenantId, String clientId, String scope, String refreshToken, String clientSecret) {
        super(sharepointUrl, tenantId, clientId, scope, refreshToken, clientSecret);
        setSite(site);
        setFilePath(filePath);
        setAccessToken(accessToken);
    }

    public Site getSite() {
        return site;
    }
    public String getFilePath() {
        return filePath;
    }
    public String getAccessToken() {
        return accessToken;
    }

    public void setSite(Site site) {
        this.site = site;
    }
    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }
    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }
}
