package com.calvitra.docrepostarter.dto;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.SuperBuilder;

/**
 * Class representing a search file and is extended from SearchItem.
 */
@SuperBuilder
@NoArgsConstructor
@Getter
@Setter
public class SearchFile extends SearchItem {
    /**
     * The hash of the file.
     */
    private String hash;
    /**
     * The path of the site to which the file belongs.
     */
    private String sitePath;
    /**
     * The actual file path.
     */
    private String path;
    /**
     * The source of the file.
     */
    private String source;
}
