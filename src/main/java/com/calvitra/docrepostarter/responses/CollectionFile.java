/*
 * Carries one file's record as a mutable bean: a numeric id, a content hash, site and file paths,
 * a host, a flag saying whether the hash changed, and an optional error text. Instances come
 * either from the seven-argument constructor or from the nested builder, which collects values one
 * call at a time and hands them all to that same constructor in build(). No field is checked, so
 * any of them may be null except hashChanged.
 */
package com.calvitra.docrepostarter.responses;

public class CollectionFile {
    private Long id;
    private String hash;
    private String sitePath;
    private String filePath;
    private String host;
    /**
     * Primitive, so a builder that never sets it yields false rather than null, unlike the boxed
     * id.
     */
    private boolean hashChanged;
    private String errorDescription;

    /**
     * Arguments are positional and five of them are Strings, so swapping two compiles silently;
     * the builder names each value instead.
     */
    public CollectionFile(Long id, String hash, String sitePath, String filePath, String host, boolean hashChanged, String errorDescription) {
        this.id = id;
        this.hash = hash;
        this.sitePath = sitePath;
        this.filePath = filePath;
        this.host = host;
        this.hashChanged = hashChanged;
        this.errorDescription = errorDescription;
    }

    public Long getId() {
        return id;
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

    public String getHost() {
        return host;
    }

    public boolean isHashChanged() {
        return hashChanged;
    }

    public String getErrorDescription() {
        return errorDescription;
    }

    public void setId(Long id) {
        this.id = id;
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

    public void setHost(String host) {
        this.host = host;
    }

    public void setHashChanged(boolean hashChanged) {
        this.hashChanged = hashChanged;
    }

    public void setErrorDescription(String errorDescription) {
        this.errorDescription = errorDescription;
    }

    public static CollectionFileBuilder builder() {
        return new CollectionFileBuilder();
    }

    /**
     * Each build() copies the builder's current values into a new CollectionFile, so the builder
     * can be reused and later setter calls do not change objects already built.
     */
    public static class CollectionFileBuilder {
        private Long id;
        private String hash;
        private String sitePath;
        private String filePath;
        private String host;
        private boolean hashChanged;
        private String errorDescription;

        /**
         * Package-private, so code outside this package gets a builder only through
         * CollectionFile.builder().
         */
        CollectionFileBuilder() {
        }

        public CollectionFileBuilder id(Long id) {
            this.id = id;
            return this;
        }

        public CollectionFileBuilder hash(String hash) {
            this.hash = hash;
            return this;
        }

        public CollectionFileBuilder sitePath(String sitePath) {
            this.sitePath = sitePath;
            return this;
        }

        public CollectionFileBuilder filePath(String filePath) {
            this.filePath = filePath;
            return this;
        }

        public CollectionFileBuilder host(String host) {
            this.host = host;
            return this;
        }

        public CollectionFileBuilder hashChanged(boolean hashChanged) {
            this.hashChanged = hashChanged;
            return this;
        }

        public CollectionFileBuilder errorDescription(String errorDescription) {
            this.errorDescription = errorDescription;
            return this;
        }

        public CollectionFile build() {
            return new CollectionFile(this.id, this.hash, this.sitePath, this.filePath, this.host, this.hashChanged, this.errorDescription);
        }

        /**
         * Prints every pending value, including the hash and error text, and names the builder
         * rather than the built object.
         */
        public String toString() {
            return "CollectionFile.CollectionFileBuilder(id=" + this.id + ", hash=" + this.hash + ", sitePath=" + this.sitePath + ", filePath=" + this.filePath + ", host=" + this.host + ", hashChanged=" + this.hashChanged + ", errorDescription=" + this.errorDescription + ")";
        }
    }
}
