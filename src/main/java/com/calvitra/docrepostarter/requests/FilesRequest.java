/*
 * Adds an access token, a path and a required Site to the inherited refresh-token and connection
 * fields.
 */
package com.calvitra.docrepostarter.requests;

import com.calvitra.docrepostarter.responses.Site;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;

public class FilesRequest extends RefreshTokenRequest {

    @NotBlank
    private String accessToken;

    @NotBlank
    private String path;

    @NotNull
    private Site site;

    /**
     * Unlike the other Site-bearing requests, accessToken comes second and path and site come
     * last, so calls cannot be copied between these classes without reordering.
     */
    public FilesRequest(
            String sharepointUrl,
            String accessToken,
            String tenantId, String clientId,
            String scope,
            String refreshToken,
            String clientSecret,
            String path,
            Site site
    ) {
        // Values go through the public setters rather than direct field writes, so any subclass
        // override of those setters also runs during construction.
        super(sharepointUrl, tenantId, clientId, scope, refreshToken, clientSecret);
        setAccessToken(accessToken);
        setPath(path);
        setSite(site);
    }


    public String getAccessToken() {
        return accessToken;
    }

    public String getPath() {
        return path;
    }

    public Site getSite() {
        return site;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setSite(Site site) {
        this.site = site;
    }
}
