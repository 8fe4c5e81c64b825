/*
 * Extracts every entry of a zip archive under one folder, creating parent folders as needed and
 * overwriting files that already exist.
 */
package com.calvitra.licensereader;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class Unzip {

    /**
     * Writes each entry of the zip under the destination folder.
     */
    public void unzip(File zip, String destinationFolder) throws IOException {
        // The destination is made absolute and normalized so that the prefix check below compares
        // paths of the same form.
        Path destination = Path.of(destinationFolder).toAbsolutePath().normalize();
        try (ZipFile zipFile = new ZipFile(zip)) {
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                Path target = destination.resolve(entry.getName()).normalize();
                // An entry such as ../x resolves outside the destination and is refused with an
                // IOException before anything is written for it; entries written earlier stay on
                // disk.
                if (!target.startsWith(destination)) {
                    throw new IOException("Zip entry outside the destination folder: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    Files.createDirectories(target);
                    continue;
                }
                Files.createDirectories(target.getParent());
                try (InputStream in = zipFile.getInputStream(entry)) {
                    Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }
}
