/*
 * Immutable result of a log collection: a list of collected files, each paired with the host it
 * came from.
 */
package com.company.product.services.realtime.dto;

import java.io.File;
import java.util.List;
import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class CollectLogResponse {
    private final List<CollectedFileHolder> collectedFiles;

    @Getter
    @AllArgsConstructor
    public static class CollectedFileHolder {
        private final String host;
        private final File file;
    }
}
