/*
 * Wraps a single folder name in a mutable bean; the nested builder only forwards that name to the
 * one-argument constructor, so a builder left unset builds a Folder whose name is null.
 */
package com.calvitra.docrepostarter.responses;

public class Folder {
    private String name;

    public Folder(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public static FolderBuilder builder() {
        return new FolderBuilder();
    }

    public static class FolderBuilder {
        private String name;

        FolderBuilder() {
        }

        public FolderBuilder name(String name) {
            this.name = name;
            return this;
        }

        public Folder build() {
            return new Folder(this.name);
        }

        public String toString() {
            return "Folder.FolderBuilder(name=" + this.name + ")";
        }
    }
}
