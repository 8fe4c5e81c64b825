/*
 * Returns a list of sites with a paging token, passing the three token values straight to the
 * superclass constructor.
 */
package com.calvitra.docrepostarter.responses;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.List;

public class SitesResponse extends AccessTokenResponse {
    private List<Site> sites;
    private Pagination pagination;

    public SitesResponse(List<Site> sites, Pagination pagination, String accessToken, String refreshToken, String expiresIn) {
        super(accessToken, refreshToken, expiresIn);
        this.sites = sites;
        this.pagination = pagination;
    }

    public List<Site> getSites() {
        return sites;
    }

    public Pagination getPagination() {
        return pagination;
    }

    public void setSites(List<Site> sites) {
        this.sites = sites;
    }

    public void setPagination(Pagination pagination) {
        this.pagination = pagination;
    }

    /**
     * Lombok generates accessors, equals, hashCode and toString plus both constructors, so it can
     * be built empty and filled later; it is distinct from SearchResponse.Pagination.
     */
    @Data
    @AllArgsConstructor
    @NoArgsConstructor
    public static class Pagination {
        private String nextSkipToken;
    }
}
