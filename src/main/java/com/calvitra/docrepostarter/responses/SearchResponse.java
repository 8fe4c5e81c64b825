/*
 * Bundles search results, the applied filters and paging state with the inherited token fields.
 * Lombok @SuperBuilder, which needs @SuperBuilder on the superclass too, lets one builder set both
 * levels.
 */
package com.calvitra.docrepostarter.responses;

import com.calvitra.docrepostarter.dto.SearchItem;
import lombok.Builder;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.SuperBuilder;

import java.util.List;

@Getter
@Setter
@SuperBuilder
public class SearchResponse extends AccessTokenResponse {
    private List<SearchItem> results;
    private AppliedFilters appliedFilters;
    private Pagination pagination;

    @Getter
    @Setter
    @Builder
    public static class AppliedFilters {
        private String search;
        private List<String> itemTypes;
        private String dateFrom;
        private String dateTo;
        private String authorName;
        /**
         * Boxed, so it stays null when never set, unlike the primitive Pagination fields.
         */
        private Boolean hasActiveFilters;
    }

    @Getter
    @Setter
    @Builder
    public static class Pagination {
        private int limit;
        private boolean hasMore;
        private String nextStartRow;
    }
}
