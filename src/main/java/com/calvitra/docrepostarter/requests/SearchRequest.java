/*
 * Joins the inherited token fields with a required access token and site URL, plus optional filter
 * and paging settings held in two nested Lombok value classes. filters and paging carry no
 * constraint, so either may be null and readers must check before using them.
 */
package com.calvitra.docrepostarter.requests;

import jakarta.validation.constraints.NotBlank;
import lombok.Getter;
import lombok.Setter;

import java.time.OffsetDateTime;
import java.util.List;

public class SearchRequest extends RefreshTokenRequest {

    @NotBlank
    private String accessToken;

    @NotBlank
    private String siteUrl;

    private SearchFilters filters;

    private SearchPaging paging;

    /**
     * clientSecret comes fifth, ahead of refreshToken, which reverses the superclass constructor's
     * order, so the two secrets are easy to swap when calling positionally.
     */
    public SearchRequest(
            String sharepointUrl,
            String tenantId,
            String clientId,
            String scope,
            String clientSecret,
            SearchFilters filters,
            SearchPaging paging,
            String siteUrl,
            String refreshToken,
            String accessToken) {
        super(sharepointUrl, tenantId, clientId, scope, refreshToken, clientSecret);
        this.paging = paging;
        this.filters = filters;
        this.accessToken = accessToken;
        this.siteUrl = siteUrl;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public String getSiteUrl() {
        return siteUrl;
    }

    public SearchFilters getFilters() {
        return filters;
    }

    public SearchPaging getPaging() {
        return paging;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public void setSiteUrl(String siteUrl) {
        this.siteUrl = siteUrl;
    }

    public void setFilters(SearchFilters filters) {
        this.filters = filters;
    }

    public void setPaging(SearchPaging paging) {
        this.paging = paging;
    }

    @lombok.Builder
    @Setter
    @Getter
    public static class SearchFilters {
        private String search; // Text to search for
        private OffsetDateTime dateFrom; // Start date filter
        private OffsetDateTime dateTo;   // End date filter
        private String author; // Author to filter by
        private List<String> tags; // List of tags to filter by
        private List<String> itemTypes; // Types of items to filter by
    }

    /**
     * offset is kept as text rather than a number, and limit is a boxed Integer that stays null
     * when the builder does not set it.
     */
    @lombok.Builder
    @Setter
    @Getter
    public static class SearchPaging {
        private String offset; // Offset for pagination
        private Integer limit; // Number of results per page
    }
}
