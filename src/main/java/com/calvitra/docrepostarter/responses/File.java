/*
 * Holds descriptive data for one remote file: two URI identifiers, a type, a UUID, a name, eTag
 * and content tag values, a server-relative URL, a hash, site and file paths, a source and a host.
 * It is a mutable bean with a getter and setter per field, plus a nested builder whose build()
 * passes every collected value to the thirteen-argument constructor. Nothing is validated or
 * derived; each field is exactly what the caller supplied, and fields never set stay null.
 */
package com.calvitra.docrepostarter.responses;

import java.net.URI;
import java.util.UUID;

public class File {
    /**
     * Both id and uri are java.net.URI values; nothing here ties them together, so they can differ
     * or either can be null.
     */
    private URI id;
    private URI uri;
    private String type;
    /**
     * Stored as a UUID object, so callers holding text must convert it, for example with
     * UUID.fromString, before setting it.
     */
    private UUID uniqueId;
    private String name;
    private String eTag;
    private String contentTag;
    private String serverRelativeUrl;
    private String hash;
    private String sitePath;
    private String filePath;
    private String source;
    private String host;

    /**
     * Thirteen positional parameters, ten of them String, in field order; a misordered pair of
     * String arguments still compiles, so the builder, which names each value, avoids that
     * mistake.
     */
    public File(URI id, URI uri, String type, UUID uniqueId, String name, String eTag, String contentTag, String serverRelativeUrl, String hash, String sitePath, String filePath, String source, String host) {
        this.id = id;
        this.uri = uri;
        this.type = type;
        this.uniqueId = uniqueId;
        this.name = name;
        this.eTag = eTag;
        this.contentTag = contentTag;
        this.serverRelativeUrl = serverRelativeUrl;
        this.hash = hash;
        this.sitePath = sitePath;
        this.filePath = filePath;
        this.source = source;
        this.host = host;
    }

    public URI getId() {
        return id;
    }

    public URI getUri() {
        return uri;
    }

    public String getType() {
        return type;
    }

    public UUID getUniqueId() {
        return uniqueId;
    }

    public String getName() {
        return name;
    }

    /**
     * The accessor pair is named getETag and setETag, while the builder method is eTag, so the
     * spelling depends on which path a caller uses.
     */
    public String getETag() {
        return eTag;
    }

    public String getContentTag() {
        return contentTag;
    }

    public String getServerRelativeUrl() {
        return serverRelativeUrl;
    }

    public String getHash() {
        return hash;
    }

    public String getSitePath() {
        return sitePath;
    }

    public String getFilePath() {
        return filePath;
    }

    public String getSource() {
        return source;
    }

    public String getHost() {
        return host;
    }

    public void setId(URI id) {
        this.id = id;
    }

    public void setUri(URI uri) {
        this.uri = uri;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setUniqueId(UUID uniqueId) {
        this.uniqueId = uniqueId;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setETag(String eTag) {
        this.eTag = eTag;
    }

    public void setContentTag(String contentTag) {
        this.contentTag = contentTag;
    }

    public void setServerRelativeUrl(String serverRelativeUrl) {
        this.serverRelativeUrl = serverRelativeUrl;
    }

    public void setHash(String hash) {
        this.hash = hash;
    }

    public void setSitePath(String sitePath) {
        this.sitePath = sitePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public static FileBuilder builder() {
        return new FileBuilder();
    }

    /**
     * Collects values through chained calls that each return this builder; a value set twice keeps
     * only the last call. build() may be called repeatedly, each time producing a separate File
     * from the values held at that moment.
     */
    public static class FileBuilder {
        private URI id;
        private URI uri;
        private String type;
        private UUID uniqueId;
        private String name;
        private String eTag;
        private String contentTag;
        private String serverRelativeUrl;
        private String hash;
        private String sitePath;
        private String filePath;
        private String source;
        private String host;

        /**
         * Package-private; outside this package a builder is obtained through File.builder().
         */
        FileBuilder() {
        }

        public FileBuilder id(URI id) {
            this.id = id;
            return this;
        }

        public FileBuilder uri(URI uri) {
            this.uri = uri;
            return this;
        }

        public FileBuilder type(String type) {
            this.type = type;
            return this;
        }

        public FileBuilder uniqueId(UUID uniqueId) {
            this.uniqueId = uniqueId;
            return this;
        }

        public FileBuilder name(String name) {
            this.name = name;
            return this;
        }

        public FileBuilder eTag(String eTag) {
            this.eTag = eTag;
            return this;
        }

        public FileBuilder contentTag(String contentTag) {
            this.contentTag = contentTag;
            return this;
        }

        public FileBuilder serverRelativeUrl(String serverRelativeUrl) {
            this.serverRelativeUrl = serverRelativeUrl;
            return this;
        }

        public FileBuilder hash(String hash) {
            this.hash = hash;
            return this;
        }

        public FileBuilder sitePath(String sitePath) {
            this.sitePath = sitePath;
            return this;
        }

        public FileBuilder filePath(String filePath) {
            this.filePath = filePath;
            return this;
        }

        public FileBuilder source(String source) {
            this.source = source;
            return this;
        }

        public FileBuilder host(String host) {
            this.host = host;
            return this;
        }

        public File build() {
            return new File(this.id, this.uri, this.type, this.uniqueId, this.name, this.eTag, this.contentTag, this.serverRelativeUrl, this.hash, this.sitePath, this.filePath, this.source, this.host);
        }

        /**
         * Lists all thirteen pending values in field order, labelled as the builder, which helps
         * when a built File carries an unexpected value.
         */
        public String toString() {
            return "File.FileBuilder(id=" + this.id + ", uri=" + this.uri + ", type=" + this.type + ", uniqueId=" + this.uniqueId + ", name=" + this.name + ", eTag=" + this.eTag + ", contentTag=" + this.contentTag + ", serverRelativeUrl=" + this.serverRelativeUrl + ", hash=" + this.hash + ", sitePath=" + this.sitePath + ", filePath=" + this.filePath + ", source=" + this.source + ", host=" + this.host + ")";
        }
    }
}
