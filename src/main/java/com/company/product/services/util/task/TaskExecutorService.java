/*
 * Owns a pool of four worker threads and reports its counters as support data.
 */
package com.company.product.services.util.task;

import com.company.product.services.util.task.model.TaskExecutorSupportData;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import jakarta.annotation.PreDestroy;
import org.springframework.stereotype.Service;

@Service
public class TaskExecutorService {
    /**
     * Core and maximum size are both 4 with an unbounded queue, so extra tasks wait instead of
     * starting threads.
     */
    private final ThreadPoolExecutor executor = new ThreadPoolExecutor(4, 4, 60, TimeUnit.SECONDS, new LinkedBlockingQueue<>());

    public TaskExecutorSupportData collectSupportData() {
        return new TaskExecutorSupportData(executor.getPoolSize(), executor.getActiveCount(), executor.getQueue().size(), executor.getCompletedTaskCount());
    }

    @PreDestroy
    public void shutdown() {
        // Interrupts running tasks and discards queued ones.
        executor.shutdownNow();
    }
}
