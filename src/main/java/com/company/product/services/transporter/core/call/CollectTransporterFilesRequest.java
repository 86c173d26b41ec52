/*
 * Parameters for a transporter file collection: a stop listener fixed at construction, plus
 * chainable settings for parallel collection, a Unix-time window and skipping assigned
 * transporters.
 */
package com.company.product.services.transporter.core.call;

import com.company.product.services.core.progress.StopListener;
import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
@RequiredArgsConstructor
public class CollectTransporterFilesRequest {
    private final StopListener progressListener;
    private boolean runParallelCollection;
    private Long startDateUnixTime;
    private Long endDateUnixTime;
    private boolean skipAssignedTransporters;
}
