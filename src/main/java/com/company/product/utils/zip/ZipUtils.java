/*
 * Writes files or UTF-8 strings as entries of a ZipOutputStream the caller owns, under an optional
 * folder prefix, and neither finishes nor closes that stream. Before each entry it checks the
 * given operation and throws an IOException once that reports stopped. Each entry is opened,
 * filled and closed in turn, with closeEntry in a finally block so that a failed copy still closes
 * its entry before the exception propagates.
 */
package com.company.product.utils.zip;

import com.company.product.services.util.operation.model.Operation;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collection;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ZipUtils {
    private static String entryName(String pathInZip, String name) {
        // Trailing slashes are stripped before joining, so "docs//" and "docs" both give
        // "docs/a.txt"; a null or empty prefix puts the entry at the root.
        return pathInZip == null || pathInZip.isEmpty() ? name : pathInZip.replaceAll("/+$", "") + "/" + name;
    }

    private static void checkStopped(Operation operation) throws IOException {
        if (operation != null && operation.isStopped()) {
            throw new IOException("stopped");
        }
    }

    /** Adds each file under pathInZip by its name; with keepModified the entry keeps the file's modification time. */
    public static void addFilesToZip(ZipOutputStream zos, Collection<File> files, String pathInZip, Operation operation, boolean keepModified, boolean skipUnreadable) throws IOException {
        for (File file : files) {
            if (skipUnreadable && !file.canRead()) {
                continue;
            }
            // A null name makes each entry take its file's own name, so two files with the same
            // name get the same entry name and the stream rejects the second as a duplicate.
            addFileToZip(zos, file, pathInZip, null, operation, keepModified);
        }
    }

    public static void addFileToZip(ZipOutputStream zos, File file, String pathInZip, String name, Operation operation, boolean keepModified) throws IOException {
        checkStopped(operation);
        ZipEntry entry = new ZipEntry(entryName(pathInZip, name != null ? name : file.getName()));
        if (keepModified) {
            entry.setTime(file.lastModified());
        }
        zos.putNextEntry(entry);
        try {
            Files.copy(file.toPath(), zos);
        } finally {
            zos.closeEntry();
        }
    }

    public static void addFileToZip(ZipOutputStream zos, String content, String pathInZip, String name, Operation operation) throws IOException {
        checkStopped(operation);
        zos.putNextEntry(new ZipEntry(entryName(pathInZip, name)));
        try {
            zos.write(content.getBytes(StandardCharsets.UTF_8));
        } finally {
            zos.closeEntry();
        }
    }
}
