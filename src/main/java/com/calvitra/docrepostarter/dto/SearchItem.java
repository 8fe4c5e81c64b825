package com.calvitra.docrepostarter.dto;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.SuperBuilder;

import java.time.OffsetDateTime;
import java.util.List;

/**
 * Abstract class representing an item in the search results. Supports different types of items through polymorphism.
 * Uses Lombok's SuperBuilder so subclasses share the builder.
 */
@Getter
@Setter
@SuperBuilder
@NoArgsConstructor
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.EXISTING_PROPERTY, property = "type", visible = true)
@JsonSubTypes({
        // The JSON "type" property, written once from the type field, chooses the subclass when
        // reading and is kept in the type field, so renaming any of these names changes the wire
        // format; by default Jackson rejects a missing or unknown type value. Because of
        // JsonIgnore, docId is never written to or read from JSON.
        @JsonSubTypes.Type(value = SearchSite.class, name = "site"),
        @JsonSubTypes.Type(value = SearchCollection.class, name = "collection"),
        @JsonSubTypes.Type(value = SearchFile.class, name = "file"),
        @JsonSubTypes.Type(value = SearchFolder.class, name = "folder")
})
public abstract class SearchItem {
    /**
     * The unique identifier of the item.
     */
    private String id;

    /**
     * The name of the item.
     */
    private String name;

    /**
     * The type of the item.
     */
    private String type;

    /**
     * The host information of the item.
     */
    private String host;

    /**
     * The last modified date of the item.
     */
    @JsonFormat(shape = JsonFormat.Shape.STRING)
    private OffsetDateTime lastModified;

    /**
     * The relevance score of the item in search results.
     */
    private Double relevanceScore;

    /**
     * The document ID associated with the item.
     */
    @JsonIgnore
    private String docId;

    /**
     * A list of tags associated with the item.
     */
    private List<Tag> tags;
}
