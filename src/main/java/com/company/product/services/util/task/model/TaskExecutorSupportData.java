/*
 * Immutable snapshot of the task pool: thread count and active, queued and completed task counts.
 */
package com.company.product.services.util.task.model;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class TaskExecutorSupportData {
    private final int poolSize;
    private final int activeCount;
    private final int queuedCount;
    private final long completedCount;
}
