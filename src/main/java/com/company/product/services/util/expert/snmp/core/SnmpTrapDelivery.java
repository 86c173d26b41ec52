/*
 * Sends SNMP traps on one background worker with a bounded queue, and keeps a persisted
 * delivery-failure alarm in step with recent delivery results. Callers bind a configuration
 * supplier, read generation(), and submit each trap tagged with that generation and configuration.
 * A trap is dropped, when admitted or when run, once either value is out of date. Each send result
 * updates a failure window under failureLock: three failures within an hour request the alarm, and
 * a success withdraws it. A separate single-thread executor applies the wanted state to the alarm
 * store, a timer retries failed attempts, and destroy shuts all three executors down.
 */
package com.company.product.services.util.expert.snmp.core;

import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.event.EventConstants;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.util.expert.snmp.core.dto.SnmpConfiguration;
import com.company.product.services.util.expert.snmp.core.event.SnmpTrapDeliveryFailureAlarm;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.StringUtils;

import jakarta.annotation.PreDestroy;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Supplier;
import java.util.stream.Stream;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
class SnmpTrapDelivery {
    @Autowired
    @Qualifier("AlerterMain")
    private Alerter alerter;

    /**
     * Until bind is called the supplier yields null, so any trap with a real configuration counts
     * as stale.
     */
    private volatile Supplier<SnmpConfiguration> currentConfiguration = () -> null;
    /**
     * Bumped on every integrationChanged call; traps carrying an older value are stale.
     */
    private final AtomicLong generation = new AtomicLong();
    private volatile boolean enabled;
    private Executor sender = createSender();

    private final Object admissionLock = new Object();
    private final Object failureLock = new Object();
    /**
     * Monotonic timestamps of at most the last three failures, oldest first.
     */
    private final Deque<Long> recentFailureMillis = new ArrayDeque<>();
    /**
     * alarmWanted is the wanted alarm state; alarmConfirmed is the state last read back from the
     * store, null when unknown. raiseRequests counts raise requests, and insertedRequest records
     * which request last inserted an alarm, so a retry of that request checks for it instead of
     * inserting a second one.
     */
    private boolean alarmWanted;
    private boolean raisePending;
    private long raiseRequests;
    private long insertedRequest = -1;
    private String alarmHost;
    private Boolean alarmConfirmed;
    /**
     * Keeps at most one reconcile chain in flight; it is read and written under failureLock.
     */
    private boolean reconcileScheduled;
    private int reconcileRetries;
    private volatile boolean stopped;
    private Executor alarmExecutor = createAlarmExecutor();
    private ScheduledExecutorService reconcileRetryTimer = createReconcileRetryTimer();

    private static final long RECONCILE_RETRY_SECONDS = 60;

    private static final int MAX_RECONCILE_RETRIES = 5;

    interface TrapSend {
        void send() throws IOException;
    }

    private final class QueuedTrap implements Runnable {

        private final long generation;

        private final SnmpConfiguration configuration;

        private final String tenant;

        private final String eventName;

        private final TrapSend send;

        private QueuedTrap(long generation, SnmpConfiguration configuration, String tenant, String eventName, TrapSend send) {
            this.generation = generation;
            this.configuration = configuration;
            this.tenant = tenant;
            this.eventName = eventName;
            this.send = send;
        }

        @Override
        public void run() {
            // Checked again here because the trap may wait in the queue across a configuration
            // change or shutdown.
            if (stopped || !enabled || isStale(generation, configuration))
                return;
            // The sending thread takes the submitter's tenant and gets its previous tenant back in
            // finally, so nothing carries over to the next trap.
            String previousTenant = MultitenancyInfoService.getTenantIdentifierEvenIfEmpty();
            MultitenancyInfoService.setTenantIdentifierEvenIfEmpty(tenant);
            try {
                send.send();
                markDeliverySuccess(generation, configuration);
            } catch (Exception e) {
                onDeliveryFailure(generation, configuration, eventName, e);
            } finally {
                MultitenancyInfoService.setTenantIdentifierEvenIfEmpty(previousTenant);
            }
        }
    }

    void bind(Supplier<SnmpConfiguration> currentConfiguration) {
        this.currentConfiguration = currentConfiguration;
    }

    long generation() {
        return generation.get();
    }

    void integrationChanged(boolean enable) {
        // The generation is bumped before enabled changes, so every queued or in-flight trap is
        // already stale when the new state applies.
        generation.incrementAndGet();
        this.enabled = enable;
        if (!enable)
            resetDeliveryFailureState();
    }

    void submit(long generation, SnmpConfiguration configuration, String tenant, String eventName, TrapSend send) {
        QueuedTrap trap = new QueuedTrap(generation, configuration, tenant, eventName, send);
        // Trimming stale traps and re-offering happen atomically under the admission lock.
        boolean queued;
        synchronized (admissionLock) {
            if (stopped || !enabled || isStale(generation, configuration))
                return;
            // If execute rejects the trap because the queue is full, outdated traps are purged and
            // the offer is made once more, all under admissionLock.
            queued = offer(trap);
            if (!queued) {
                removeStaleTraps();
                queued = offer(trap);
            }
        }
        // The overflow counts as a failure only while the trap is still current; traps refused
        // after shutdown or a configuration change are dropped silently.
        if (!queued && !stopped && enabled && !isStale(generation, configuration)) {
            onDeliveryFailure(generation, configuration, eventName, new IOException("The SNMP trap queue is full (1000 traps)"));
        }
    }

    void failed(long generation, SnmpConfiguration configuration, String eventName, Exception e) {
        if (!stopped)
            onDeliveryFailure(generation, configuration, eventName, e);
    }

    private void removeStaleTraps() {
        if (sender instanceof ThreadPoolExecutor pool) {
            // execute queues the QueuedTrap object itself, so this match sees each queued trap's
            // generation and configuration.
            pool.getQueue().removeIf(queued -> queued instanceof QueuedTrap old && isStale(old.generation, old.configuration));
        }
    }

    private boolean offer(QueuedTrap trap) {
        try {
            sender.execute(trap);
            return true;
        } catch (RejectedExecutionException rejected) {
            return false;
        }
    }

    private void onDeliveryFailure(long generation, SnmpConfiguration configuration, String eventName, Exception e) {
        // IOExceptions are treated as transport errors and produce only the warning below; any
        // other exception is also reported through alerter.error.
        if (!(e instanceof IOException))
            alerter.error(e);
        alerter.l7warn("services.expert.snmp.delivery.failed.trap", configuration.getHost(), eventName,
                describeFailure(e));
        markDeliveryFailed(generation, configuration);
    }

    /**
     * Walks the cause chain to its root and stops on a self-referencing cause. For example, an
     * IOException wrapping SocketTimeoutException("timed out") gives "SocketTimeoutException:
     * timed out"; a root with an empty message gives only its class name.
     */
    static String describeFailure(Throwable throwable) {
        Throwable root = throwable;
        while (root.getCause() != null && root.getCause() != root) {
            root = root.getCause();
        }
        return StringUtils.isEmpty(root.getMessage()) ? root.getClass().getSimpleName()
                : root.getClass().getSimpleName() + ": " + root.getMessage();
    }

    void markDeliverySuccess(long generation, SnmpConfiguration configuration) {
        synchronized (failureLock) {
            if (stopped || isStale(generation, configuration))
                return;
            // A success empties the window, so three new failures are needed before the alarm is
            // requested again.
            recentFailureMillis.clear();
            if (alarmWanted) {
                alerter.l7info("services.expert.snmp.delivery.restored", configuration.getHost());
                alarmWanted = false;
            }
            // Reconciles unless the store is known to hold no alarm; a null (unknown) state or a
            // pending raise always schedules a check.
            if (raisePending || !Boolean.FALSE.equals(alarmConfirmed))
                scheduleReconcile();
        }
    }

    void markDeliveryFailed(long generation, SnmpConfiguration configuration) {
        synchronized (failureLock) {
            if (stopped || !enabled || isStale(generation, configuration))
                return;
            long now = monotonicMillis();
            recentFailureMillis.addLast(now);
            // Only the last three failures are kept. The alarm is requested when the oldest of
            // them is at most one hour before now: failures at 0, 30 and 70 minutes do not qualify
            // (70 > 60), but a fourth at 80 leaves 30, 70 and 80, and 80 − 30 = 50 does.
            while (recentFailureMillis.size() > SnmpIntegrationConstants.FAILURE_THRESHOLD)
                recentFailureMillis.removeFirst();
            if (recentFailureMillis.size() >= SnmpIntegrationConstants.FAILURE_THRESHOLD && !alarmWanted
                    && now - recentFailureMillis.peekFirst() <= SnmpIntegrationConstants.FAILURE_WINDOW_MILLIS) {
                alarmWanted = true;
                raisePending = true;
                // Each new raise gets a fresh number, so reconcileAlarm can tell whether a raise
                // arrived while it worked outside the lock.
                raiseRequests++;
                alarmHost = configuration.getHost();
                alerter.l7error("services.expert.snmp.delivery.failed", alarmHost);
            }
            if (alarmWanted && (raisePending || !Boolean.TRUE.equals(alarmConfirmed)))
                scheduleReconcile();
        }
    }

    private boolean isStale(long generation, SnmpConfiguration configuration) {
        // Configurations are compared by reference, so a new object from the supplier makes older
        // traps stale even if its contents are equal.
        return generation != this.generation.get() || configuration != currentConfiguration.get();
    }

    private void resetDeliveryFailureState() {
        synchronized (failureLock) {
            recentFailureMillis.clear();
            alarmWanted = false;
            if (raisePending || !Boolean.FALSE.equals(alarmConfirmed))
                scheduleReconcile();
        }
    }

    /**
     * All callers hold failureLock, which guards reconcileScheduled.
     */
    private void scheduleReconcile() {
        if (reconcileScheduled || stopped)
            return;
        reconcileScheduled = true;
        submitReconcile();
    }

    private void submitReconcile() {
        try {
            alarmExecutor.execute(this::reconcileAlarm);
        } catch (RejectedExecutionException e) {
            // Clearing the flag lets a later state change start a new chain.
            reconcileScheduled = false;
            if (!stopped)
                alerter.error(e);
        }
    }

    void reconcileAlarm() {
        // The alarm state is applied outside failureLock; the raise request counter tells
        // whether a newer raise was requested meanwhile.
        while (true) {
            boolean raise, dismissFirst, verifyFirst;
            long request;
            String host;
            synchronized (failureLock) {
                if (stopped) {
                    reconcileScheduled = false;
                    return;
                }
                request = raiseRequests;
                // For a pending raise, a retry of the request that already inserted an alarm only
                // checks that it exists; otherwise any alarm not known to be absent is dismissed
                // first, so the new alarm carries the current alarmHost.
                if (raisePending) {
                    raise = true;
                    verifyFirst = request == insertedRequest;
                    dismissFirst = !verifyFirst && !Boolean.FALSE.equals(alarmConfirmed);
                } else {
                    // With no raise pending, the loop ends once the stored state matches the
                    // wanted one, which also resets the retry count.
                    if (Boolean.valueOf(alarmWanted).equals(alarmConfirmed)) {
                        reconcileScheduled = false;
                        reconcileRetries = 0;
                        return;
                    }
                    raise = alarmWanted;
                    dismissFirst = false;
                    verifyFirst = false;
                }
                host = alarmHost;
            }

            Boolean persisted = applyAlarmState(raise, dismissFirst, verifyFirst, host, request);

            synchronized (failureLock) {
                alarmConfirmed = persisted;
                // raisePending is cleared only if no newer raise arrived during applyAlarmState;
                // otherwise the next pass raises again.
                if (raise && Boolean.TRUE.equals(persisted) && request == raiseRequests)
                    raisePending = false;
                // When the store matches what was applied, the loop runs again to pick up changes
                // made meanwhile; a mismatch or unknown result goes to a delayed retry.
                if (Boolean.valueOf(raise).equals(persisted))
                    continue;
                retryReconcileLater();
                return;
            }
        }
    }

    private void retryReconcileLater() {
        // Retries run 60 seconds apart, up to five times. The count resets only when a reconcile
        // finds the state settled, so until then further failures end the chain at once.
        if (stopped || ++reconcileRetries > MAX_RECONCILE_RETRIES) {
            reconcileScheduled = false;
            return;
        }
        try {
            reconcileRetryTimer.schedule(() -> {
                synchronized (failureLock) {
                    // Resubmitted under failureLock because submitReconcile may write
                    // reconcileScheduled.
                    submitReconcile();
                }
            }, RECONCILE_RETRY_SECONDS, TimeUnit.SECONDS);
        } catch (RejectedExecutionException e) {
            reconcileScheduled = false;
        }
    }

    /**
     * Returns whether an undismissed alarm exists afterwards, or null when that is unknown because
     * a dismissal did not take or the action threw.
     */
    private Boolean applyAlarmState(boolean raise, boolean dismissFirst, boolean verifyFirst, String host, long request) {
        return runAsMaster(() -> {
            if (raise && verifyFirst
                    && alerter.existNotDismissed(SnmpTrapDeliveryFailureAlarm.class))
                return true;

            if (!raise || dismissFirst) {
                alerter.dismissAlarmsWithName(SnmpTrapDeliveryFailureAlarm.class);
                // If an alarm survives the dismissal, null is returned so a retry follows rather
                // than a second alarm being inserted.
                if (raise && alerter.existNotDismissed(SnmpTrapDeliveryFailureAlarm.class))
                    return null;
            }

            if (raise) {
                // Recorded before inserting, so if the insert throws, the retry of this request
                // checks for the alarm first and inserts only if none exists.
                insertedRequest = request;
                alerter.alarmWarning(EventConstants.SOURCE.SETTINGS, new SnmpTrapDeliveryFailureAlarm(host));
            }
            // The result is read back from the store rather than assumed from the calls above.
            return alerter.existNotDismissed(SnmpTrapDeliveryFailureAlarm.class);
        });
    }

    /**
     * Runs the action as the master system; any exception is reported and mapped to null, which
     * reconcileAlarm handles as unknown.
     */
    Boolean runAsMaster(Callable<Boolean> action) {
        try {
            return new RunAsClosure() {
                @Override
                @SuppressWarnings("unchecked")
                public <T> T execute() throws Exception {
                    return (T) action.call();
                }
            }.runAsMasterSystem();
        } catch (Exception e) {
            alerter.error(e);
            return null;
        }
    }

    @PreDestroy
    void destroy() throws InterruptedException {
        synchronized (failureLock) {
            // Set under failureLock so no reconcile can be scheduled while shutdown is under way.
            stopped = true;
        }
        reconcileRetryTimer.shutdownNow();
        // Queued traps are discarded so that shutdown does not deliver them.
        if (sender instanceof ThreadPoolExecutor pool)
            pool.getQueue().clear();
        List<ExecutorService> services = Stream.of(sender, alarmExecutor).filter(ExecutorService.class::isInstance)
                .map(ExecutorService.class::cast).toList();
        services.forEach(ExecutorService::shutdown);
        try {
            for (ExecutorService service : services) {
                // Each executor gets up to five seconds to finish before it is forced.
                if (!service.awaitTermination(5, TimeUnit.SECONDS))
                    service.shutdownNow();
            }
        } catch (InterruptedException ie) {
            services.forEach(ExecutorService::shutdownNow);
            throw ie;
        }
    }

    private static Executor createSender() {
        // One thread and a 1000-slot queue; with the default abort policy a full queue makes
        // execute throw RejectedExecutionException, which offer turns into false. The daemon
        // thread ends after 60 idle seconds.
        ThreadPoolExecutor executor = new ThreadPoolExecutor(1, 1,
                60, TimeUnit.SECONDS, new ArrayBlockingQueue<>(SnmpIntegrationConstants.TRAP_QUEUE_CAPACITY), runnable -> {
            Thread thread = new Thread(runnable, "SNMP trap sender");
            thread.setDaemon(true);
            return thread;
        });
        executor.allowCoreThreadTimeOut(true);
        return executor;
    }

    private static Executor createAlarmExecutor() {
        // The queue is unbounded, so execute here is refused only after shutdown.
        ThreadPoolExecutor executor = new ThreadPoolExecutor(1, 1, 60, TimeUnit.SECONDS,
                new LinkedBlockingQueue<>(), runnable -> {
                    Thread thread = new Thread(runnable, "SNMP trap delivery alarm");
                    thread.setDaemon(true);
                    return thread;
                });
        executor.allowCoreThreadTimeOut(true);
        return executor;
    }

    private static ScheduledExecutorService createReconcileRetryTimer() {
        ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(1, runnable -> {
            Thread thread = new Thread(runnable, "SNMP trap delivery alarm retry");
            thread.setDaemon(true);
            return thread;
        });
        executor.setKeepAliveTime(60, TimeUnit.SECONDS);
        executor.allowCoreThreadTimeOut(true);
        return executor;
    }

    long monotonicMillis() {
        // Based on nanoTime, so wall-clock changes do not shift the one-hour failure window.
        return System.nanoTime() / 1_000_000;
    }
}
