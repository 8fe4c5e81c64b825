/*
 * Adds a required Site and an access token on top of the refresh token, client secret and
 * connection fields it inherits.
 */
package com.calvitra.docrepostarter.requests;

import com.calvitra.docrepostarter.responses.Site;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;

public class CollectionsRequest extends RefreshTokenRequest {


    @NotNull
    private Site site;

    @NotBlank
    private String accessToken;

    /**
     * sharepointUrl leads the arguments, but the other base values follow site and accessToken, so
     * the argument order differs from the superclass constructor.
     */
    public CollectionsRequest(String sharepointUrl, Site site, String accessToken, String tenantId, String clientId, String scope, String refreshToken, String clientSecret) {
        super(sharepointUrl, tenantId, clientId, scope, refreshToken, clientSecret);
        setSite(site);
        setAccessToken(accessToken);
    }

    public Site getSite() {
        return site;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setSite(Site site) {
        this.site = site;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }
}
