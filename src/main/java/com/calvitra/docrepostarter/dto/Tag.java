package com.calvitra.docrepostarter.dto;

/**
 * A tag on a search item; SearchItem only carries the list.
 */
public class Tag {
}
