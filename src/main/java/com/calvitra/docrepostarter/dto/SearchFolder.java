package com.calvitra.docrepostarter.dto;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.SuperBuilder;

/**
 * Class representing a search folder and is extended from SearchItem.
 */
@SuperBuilder
@NoArgsConstructor
@Getter
@Setter
public class SearchFolder extends SearchItem {

    /**
     * The path of the site to which the folder belongs
     */
    private String sitePath;
    /**
     * The actual file path.
     */
    private String filePath;
}
