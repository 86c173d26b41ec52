/*
 * Accepts regular files whose last-modified time lies in an inclusive range; a null bound leaves
 * that side open.
 */
package com.company.product.utils;

import java.io.File;
import java.io.FileFilter;
import lombok.AllArgsConstructor;
import org.joda.time.DateTime;

@AllArgsConstructor
public class ModifiedDateFileFilter implements FileFilter {
    private final DateTime startDate;
    private final DateTime endDate;

    @Override
    public boolean accept(File file) {
        // A missing file reports 0 here, but isFile rejects it anyway.
        long modified = file.lastModified();
        return file.isFile() && (startDate == null || modified >= startDate.getMillis()) && (endDate == null || modified <= endDate.getMillis());
    }
}
