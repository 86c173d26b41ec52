/*
 * Stop flag for one operation that serves as its own StopListener; volatile so a stop set by
 * another thread is seen by the working thread.
 */
package com.company.product.services.util.operation.model;

import com.company.product.services.core.progress.StopListener;
import lombok.Getter;
import lombok.RequiredArgsConstructor;

@Getter
@RequiredArgsConstructor
public class Operation implements StopListener {
    private final String id;
    private volatile boolean stopped;

    public void stop() {
        stopped = true;
    }

    public StopListener getProgressListener() {
        return this;
    }
}
