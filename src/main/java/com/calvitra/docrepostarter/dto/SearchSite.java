package com.calvitra.docrepostarter.dto;

import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.SuperBuilder;

/**
 * Class representing a search site and is extended from SearchItem.
 */
@SuperBuilder
@NoArgsConstructor
@Getter
@Setter
public class SearchSite extends SearchItem {
    /**
     * The path of the site.
     */
    private String sitePath;

    /**
     * Indicates whether the site is pinned or not.
     */
    @JsonProperty("isPinned")
    private boolean isPinned;
}
