/*
 * Adds a required access token and site URL to the inherited refresh-token fields. It also holds
 * an optional page size and skip token, which have no validation constraint and may be null.
 */
package com.calvitra.docrepostarter.requests;

import jakarta.validation.constraints.NotBlank;

public class SitesRequest extends RefreshTokenRequest {

    @NotBlank
    private String accessToken;

    @NotBlank
    private String siteUrl;

    /**
     * Boxed so that null can mean no limit was given. Unboxing it into an int without a null check
     * throws NullPointerException.
     */
    private Integer limit;

    private String skipToken;

    /**
     * accessToken and siteUrl sit between sharepointUrl and the remaining base values, and the two
     * paging values come last.
     */
    public SitesRequest(String sharepointUrl,
                        String accessToken,
                        String siteUrl,
                        String tenantId,
                        String clientId,
                        String scope,
                        String refreshToken,
                        String clientSecret,
                        Integer limit,
                        String skipToken) {
        super(sharepointUrl, tenantId, clientId, scope, refreshToken, clientSecret);
        setAccessToken(accessToken);
        setSiteUrl(siteUrl);
        setLimit(limit);
        setSkipToken(skipToken);
    }

    public String getAccessToken() {
        return accessToken;
    }

    public String getSiteUrl() {
        return siteUrl;
    }

    public Integer getLimit() { return limit; }

    public String getSkipToken() { return skipToken; }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public void setSiteUrl(String siteUrl) {
        this.siteUrl = siteUrl;
    }

    public void setLimit(Integer limit) { this.limit = limit; }

    public void setSkipToken(String skipToken) { this.skipToken = skipToken; }
}
