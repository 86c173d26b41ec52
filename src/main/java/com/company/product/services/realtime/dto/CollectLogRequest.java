/*
 * Immutable request holding only the stop listener passed to a log collection run.
 */
package com.company.product.services.realtime.dto;

import com.company.product.services.core.progress.StopListener;
import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class CollectLogRequest {
    private final StopListener progressListener;
}
