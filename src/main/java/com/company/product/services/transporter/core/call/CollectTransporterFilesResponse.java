/*
 * Result of a transporter file collection: an array pairing each collected file with the name of
 * the transporter it came from.
 */
package com.company.product.services.transporter.core.call;

import java.io.File;
import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class CollectTransporterFilesResponse {
    private final CollectedFileHolder[] collectedFiles;

    @Getter
    @AllArgsConstructor
    public static class CollectedFileHolder {
        private final String transporterName;
        private final File file;
    }
}
