package com.calvitra.docrepostarter.responses;

import lombok.Builder;
import lombok.Getter;

/**
 * A document library of a site: the site's path and the library's name.
 */
@Getter
@Builder
public class Collection {
    /**
     * This is the site's path, for example "/sites/engineering", not the library's.
     */
    private String path;
    private String name;
}
