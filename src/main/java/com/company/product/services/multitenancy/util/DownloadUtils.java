/*
 * Creates a download file in a new temporary directory. The file takes the given name or, when
 * that is null or empty, a localised name stamped with the client's local time plus .zip.
 * createOutputStream opens a stream on a given file, or on one made this way.
 */
package com.company.product.services.multitenancy.util;

import com.company.product.services.i18n.Lang;
import com.company.product.utils.RenderingUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * Files handed to a client for download, kept in the temporary download folder of this machine.
 */
public class DownloadUtils {

    public static File getOutputFile(String fileName, Integer clientTimeOffsetToUtc, String timestampFormat, String nameKey) throws IOException {
        String name = fileName;
        if (name == null || name.isEmpty()) {
            // The offset is in milliseconds and must be non-null, because it is unboxed to an int.
            DateTime now = new DateTime().withZone(DateTimeZone.forOffsetMillis(clientTimeOffsetToUtc));
            name = RenderingUtils.renderFilename(Lang.get(nameKey, RenderingUtils.prettyDate(now, timestampFormat)), "-") + ".zip";
        }
        File folder = Files.createTempDirectory("download").toFile();
        // Only the last path segment is kept, so "a/b/report.zip" becomes report.zip inside the
        // new folder.
        return new File(folder, new File(name).getName());
    }

    public static OutputStream createOutputStream(File outputFile, String fileName, Integer clientTimeOffsetToUtc, String timestampFormat, String nameKey)
            throws IOException {
        return new FileOutputStream(outputFile == null ? getOutputFile(fileName, clientTimeOffsetToUtc, timestampFormat, nameKey) : outputFile);
    }
}
