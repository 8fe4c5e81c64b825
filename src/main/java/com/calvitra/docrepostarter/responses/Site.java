package com.calvitra.docrepostarter.responses;

import java.time.Instant;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;

/**
 * A SharePoint site. Equal over all its fields, since search groups files per site in a map keyed
 * by Site.
 */
@Getter
@AllArgsConstructor
@EqualsAndHashCode
public class Site {
    private String path;
    private String name;
    private String host;
    private String id;
    private Instant lastModified;
    private boolean isPinned;

    /**
     * With id and lastModified null and isPinned false, this site is unequal to the same site read
     * with its id.
     */
    public Site(String path, String name, String host) {
        this(path, name, host, null, null, false);
    }
}
