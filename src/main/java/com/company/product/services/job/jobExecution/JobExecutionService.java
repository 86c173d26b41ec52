/*
 * Runs job executions and tracks their records. queueJobRun puts RUN tasks on one bounded queue
 * read by a fixed pool of JobRunnerThread workers that authorizeRuns builds once; stopAll,
 * destroyMe and restartWorkers stop or replace those workers. A worker claims a job through
 * acceptJob and gives it up through releaseJob. That tenant-local map of job id to runner is what
 * stopJob, postJobMessage and the live status queries consult. Records go from CREATED in
 * createExecution to RUNNING in startExecution to a final state in finishExecution, with summary
 * updates in between. cleanupOrphans closes executions that were left without a runner.
 */
package com.company.product.services.job.jobExecution;

import com.company.product.constants.CommonConstants;
import com.company.product.dto.ImmutablePair;
import com.company.product.dto.Pair;
import com.company.product.services.authentication.core.AuthenticationInfoService;
import com.company.product.services.authentication.core.model.UserInfo;
import com.company.product.services.authentication.model.AccountInfo;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.authentication.runas.RunAsService;
import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.annotations.NN;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.closure.ExecuteParamClosure;
import com.company.product.services.core.dao.Filter;
import com.company.product.services.core.dao.FilterCriterion;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.Restriction;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.request.AbstractRequest;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.rendering.EventRenderingService;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.group.group.model.Group;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryService;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryServiceException;
import com.company.product.services.hypervisor.core.call.RefreshRequest;
import com.company.product.services.hypervisor.interfaces.DiscoveryItem;
import com.company.product.services.i18n.Lang;
import com.company.product.services.i18n.keys.I18nKey;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.executionStep.JobExecutionStepService;
import com.company.product.services.job.executionStep.model.JobExecutionStep;
import com.company.product.services.job.executionStep.model.LogicalStep;
import com.company.product.services.job.jobExecution.call.FinishJobExecutionRequest;
import com.company.product.services.job.jobExecution.call.QueueJobRunRequest;
import com.company.product.services.job.jobExecution.call.ReportExecutionProgressRequest;
import com.company.product.services.job.jobExecution.call.UpdateSummaryStatisticsRequest;
import com.company.product.services.job.jobExecution.dto.JobExecutionInfo;
import com.company.product.services.job.jobExecution.dto.LiveJobRunStatisticsInfo;
import com.company.product.services.job.jobExecution.events.JobExecutionCreatedEvent;
import com.company.product.services.job.jobExecution.events.JobExecutionFailedEvent;
import com.company.product.services.job.jobExecution.events.JobExecutionsRemovedEvent;
import com.company.product.services.job.jobExecution.exceptions.AlreadyRunningException;
import com.company.product.services.job.jobExecution.exceptions.ExecutionQueueFullException;
import com.company.product.services.job.jobExecution.exceptions.JobExecutionServiceException;
import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.jobExecution.model.JobExecutionContext;
import com.company.product.services.job.jobExecution.model.JobExecutionSummary;
import com.company.product.services.job.jobExecution.model.JobProcessExecutionStep;
import com.company.product.services.job.jobExecution.operations.KillExpiredJobExecutionsOperation;
import com.company.product.services.job.jobStatistics.JobStatisticsService;
import com.company.product.services.job.management.JobUtils;
import com.company.product.services.job.management.core.JobService;
import com.company.product.services.job.management.core.JobServiceException;
import com.company.product.services.job.management.core.call.NextTriggeredRunInfo;
import com.company.product.services.job.management.core.events.JobSaveSlotAlarm;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.management.core.model.JobScheduleProperties;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.management.core.scheduling.JobScheduleConstants;
import com.company.product.services.job.management.core.scheduling.JobSchedulingService;
import com.company.product.services.job.run.jobRunner.reporting.JobRunStatistics;
import com.company.product.services.job.run.jobRunner.thread.JobRunnerThread;
import com.company.product.services.job.run.jobRunner.thread.tasks.JobRunTask;
import com.company.product.services.job.run.processing.action.jobObject.events.EventError18;
import com.company.product.services.job.siteRecoveryActionExecution.SiteRecoveryActionExecutionService;
import com.company.product.services.job.siteRecoveryActionExecution.model.SiteRecoveryActionItemExecution;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.multitenancy.util.TenantLocal;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.Options;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.RenderingUtils;
import com.company.product.utils.StringUtils;
import com.company.product.utils.Utils;

import jakarta.annotation.PreDestroy;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import org.joda.time.DateTime;
import org.joda.time.Interval;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class JobExecutionService {

    /**
     * Qualified as AlerterJobs; every log line, event and alarm of this service goes through it.
     */
    @Autowired
    @Qualifier("AlerterJobs")
    private Alerter alerter;
    @Autowired
    private JobService jobService;
    @Autowired
    private JobStatisticsService jobStatisticsService;
    @Autowired
    private JobExecutionStepService jobExecutionStepService;
    @Autowired
    private JobProcessExecutionStepService jobProcessExecutionStepService;
    @Autowired
    private JobSchedulingService jobSchedulingService;
    @Autowired
    private GenericResolver gr;
    /**
     * Source of the JobRunnerThread beans that authorizeRuns and restartWorkers create and start,
     * one getBean call per worker.
     */
    @Autowired
    private BeanFactory beanFactory;
    @Autowired
    private RunAsService runAsService;
    @Autowired
    private JobExecutionDao jobExecutionDao;
    @Autowired
    @Qualifier("SettingsService")
    private SettingsService settingsService;
    @Autowired
    private HypervisorDiscoveryService hypervisorDiscoveryService;
    @Autowired
    private SiteRecoveryActionExecutionService siteRecoveryActionExecutionService;
    /**
     * Run as it stands by killExpiredJobExecutions, with no extra checks in this class.
     */
    @Autowired
    private KillExpiredJobExecutionsOperation killExpiredJobExecutionsOperation;
    @Autowired
    protected EventRenderingService eventRenderingService;
    @Autowired
    protected AuthenticationInfoService authenticationInfoService;

    /**
     * Guards taskQueue: every offer, removeIf and clear on the queue, and the in-place worker swap
     * in restartWorkers, happens while holding this monitor.
     */
    private final Object LOCK = new Object();
    /**
     * Single bounded queue shared by all workers and all tenants. It is null until authorizeRuns
     * first runs, and queueJobRun refuses work while it is null.
     */
    private BlockingQueue<JobRunTask> taskQueue;
    /**
     * Worker pool created once by authorizeRuns; its size never changes afterwards, because
     * restartWorkers only swaps threads in place by index.
     */
    private List<JobRunnerThread> workers;
    /**
     * Per-tenant map from job id to the context of the runner now executing that job. All reads
     * and writes synchronize on this TenantLocal object itself, so one monitor covers every
     * tenant's map. acceptJob adds entries, releaseJob removes them, and handleTenantDisable drops
     * the current tenant's whole map.
     */
    private final TenantLocal<Map<Long, JobExecutionContext>> jobExecutionContextMap
            = new TenantLocal<Map<Long, JobExecutionContext>>() {
        @Override
        protected Map<Long, JobExecutionContext> initialValue() {
            // Each tenant gets its own empty map on first access, including after
            // handleTenantDisable has removed the old one.
            return new HashMap<>(25);
        }
    };
    /**
     * Per-tenant flag that is false until authorizeRuns sets it. acceptJob rejects jobs while it
     * is false, and handleTenantDisable resets it by removing the tenant's value.
     */
    private final TenantLocal<AtomicBoolean> isAuthorized = new TenantLocal<AtomicBoolean>() {
        @Override
        protected AtomicBoolean initialValue() {
            return new AtomicBoolean(false);
        }
    };

    /**
     * Stops everything the current tenant runs and, when disableJobs is true, disables its jobs.
     * Queued tasks go first so no new run of the tenant starts. Then every running job gets a stop
     * signal, the tenant's map and flag are removed, and the method waits for the runners to let
     * go. If any runner still holds its job after the wait, the method throws before any job is
     * disabled.
     */
    public void handleTenantDisable(boolean disableJobs) throws JobExecutionServiceException {
        String tenantIdentifier = MultitenancyInfoService.getTenantIdentifier();
        synchronized (LOCK) {
            if (taskQueue != null) {
                // SHUTDOWN tasks are kept, and the type is tested first because shutdownQueue
                // builds them without account info, so belongsToTenant is only asked of real run
                // tasks.
                taskQueue.removeIf(queuedTask -> queuedTask.getType() != JobRunTask.TYPE.SHUTDOWN
                        && queuedTask.getAccountInfo().belongsToTenant(tenantIdentifier));
            }
        }

        // Maps each job id to the runner that held it when the stop signal was sent; the polling
        // loop below uses it to tell when each runner has moved on.
        Map<Long, JobRunnerThread> runningJobs = new HashMap<>(5);
        final I18nKey reason = Lang.toKey("services.job.execution.tenant.destroy.stop.reason");
        synchronized (jobExecutionContextMap) {
            Map<Long, JobExecutionContext> jobRunMap = jobExecutionContextMap.get();
            for (Long jobId : jobRunMap.keySet()) {
                JobExecutionContext context = jobRunMap.get(jobId);
                // Each runner is signalled while the map monitor is held, so no acceptJob or
                // releaseJob can change the tenant's map while the signals go out.
                context.getJobRunner().stopJob(
                        jobId,
                        context.getJobRunner(),
                        JobRunTask.STOP_TYPE.ALL,
                        null,
                        JobRunTask.STOP_REASON.TENANT_DISABLE,
                        reason
                );
                runningJobs.put(jobId, context.getJobRunner());
            }
            // Removing the map and the flag means the next access sees a fresh empty map and a
            // false flag. acceptJob therefore rejects new jobs for this tenant until authorizeRuns
            // is called again.
            jobExecutionContextMap.remove();
            isAuthorized.remove();
        }

        if (!runningJobs.isEmpty()) {
            // 300000 ms is the same total as the wait below: 600 polls of 500 ms each.
            alerter.l7info("services.job.execution.tenant.destroy.signal.sent", tenantIdentifier, RenderingUtils.prettyMilliseconds(300000));

            // With counter++ != 600 the loop makes at most 600 passes, about five minutes of 500
            // ms sleeps, and it ends earlier once every runner has let go.
            int counter = 0;
            int maxCounterValue = 600;
            while (!runningJobs.isEmpty() && counter++ != maxCounterValue) {
                // drop the jobs whose runner is no longer busy with them
                Iterator<Map.Entry<Long, JobRunnerThread>> iterator = runningJobs.entrySet().iterator();
                while (iterator.hasNext()) {
                    Map.Entry<Long, JobRunnerThread> entry = iterator.next();
                    JobRunnerThread thread = entry.getValue();
                    Long jobId = entry.getKey();
                    JobRunTask task = thread.getCurrentTask();
                    // A runner counts as done with the job once it has no task or its task is for
                    // another job id; the entry is then dropped from runningJobs.
                    if (task == null || !jobId.equals(task.getJob().getId())) {
                        iterator.remove();
                    }
                }
                if (!runningJobs.isEmpty()) {
                    // The sleep is skipped on the pass that empties the map, so the method
                    // continues without a needless delay.
                    Utils.sleepPeacefully(500);
                }
            }

            // Any job still held after the last poll makes the method fail here, so the disabling
            // below never runs in that case.
            if (!runningJobs.isEmpty()) {
                throw new JobExecutionServiceException(Lang.get("services.job.execution.tenant.destroy.fail", tenantIdentifier));
            }
        }

        // Without disableJobs the jobs keep their enabled state; only running and queued work has
        // been stopped.
        if (!disableJobs) {
            return;
        }
        // Each job from gr.getAll(Job.class) that is enabled gets disabled with TENANT_DISABLE as
        // the reason. A JobServiceException for one job is logged and the loop goes on with the
        // rest.
        List<Job> jobList = gr.getAll(Job.class);
        for (Job job : jobList) {
            try {
                if (job.getEnabledState()) {
                    jobService.setEnabledState(job, false, Job.DISABLE_REASON.TENANT_DISABLE);
                }
            } catch (JobServiceException e) {
                alerter.error(e);
            }
        }
    }

    /**
     * Shutdown hook. It drops all queued work, asks busy workers to stop, offers SHUTDOWN tasks,
     * and waits up to 60 seconds for the threads to end. Threads still alive after that are
     * interrupted.
     */
    @PreDestroy
    private void destroyMe() {
        // Clearing first removes queued runs before the workers are told to stop, and leaves free
        // slots in the queue for the SHUTDOWN tasks.
        synchronized (LOCK) {
            if (taskQueue != null) {
                taskQueue.clear();
            }
        }
        alerter.l7info("services.job.execution.destroy.start");
        if (workers != null) {

            final I18nKey reason = Lang.toKey("services.job.execution.destroy.reason");
            for (JobRunnerThread jrt : workers) {
                JobRunTask currentTask = jrt.getCurrentTask();
                // Only busy workers get a direct shutdown call, made under the account of the task
                // they run. Idle workers only receive the SHUTDOWN tasks offered by shutdownQueue.
                if (currentTask != null) {
                    AccountInfo accountInfo = currentTask.getAccountInfo();
                    runAsService.runAsNoException(() -> jrt.shutdown(
                            jrt,
                            JobRunTask.STOP_REASON.PRODUCT_SHUTDOWN,
                            reason
                    ), accountInfo);
                }
            }
            shutdownQueue();
        }

        int timeoutInSeconds = 60;
        alerter.l7info("services.job.execution.destroy.signal.sent", timeoutInSeconds);

        boolean aliveLeft = true;
        int counter = 0;
        // 60 s × 1000 / 500 ms = 120 polls; the counter++ != 120 check ends the loop after the
        // 120th pass.
        int maxCounterValue = (timeoutInSeconds * 1000) / 500;
        while (aliveLeft && counter++ != maxCounterValue) {
            aliveLeft = false;
            if (workers != null) {
                for (JobRunnerThread jrt : workers) {
                    if (jrt.isAlive()) {
                        aliveLeft = true;
                        break;
                    }
                }
            }

            if (aliveLeft) {
                // SHUTDOWN tasks are offered again on every pass, because shutdownQueue stops at
                // the first offer the full queue rejects and slots may have freed since.
                shutdownQueue();
                Utils.sleepPeacefully(500);
            }

        }

        // Workers still alive after the timeout are interrupted, and the method returns without
        // waiting for them to end.
        if (aliveLeft) {
            alerter.l7info("services.job.execution.destroy.alive.present");
            if (workers != null) {
                for (JobRunnerThread jrt : workers) {
                    Utils.interruptPeacefully(jrt);
                }
            }
        }

        alerter.l7info("services.job.execution.destroy.done");
    }

    /**
     * Offers one SHUTDOWN task per worker, each with RUN_TYPE.ALL and not scheduled. offer never
     * blocks, and the loop stops at the first rejection: with 4 workers and 2 free slots, only 2
     * tasks go in and callers repeat the call later. It does nothing before authorizeRuns has
     * created the pool and queue.
     */
    private void shutdownQueue() {
        synchronized (LOCK) {
            if (workers != null && taskQueue != null) {
                for (JobRunnerThread ignored : workers) {
                    JobRunTask task = new JobRunTask()
                            .setType(JobRunTask.TYPE.SHUTDOWN)
                            .setRunType(JobRunTask.RUN_TYPE.ALL)
                            .setScheduled(false);

                    if (!taskQueue.offer(task)) {
                        break;
                    }
                }
            }
        }
    }

    /**
     * Checks a run request, fills in defaults, and puts a RUN task on the shared queue without
     * blocking. Any failure, including both queue cases, is rethrown as
     * JobExecutionServiceException carrying the original message, or the internal-error text when
     * that message is null.
     */
    @Transactional(readOnly = true, noRollbackFor = Throwable.class)
    public void queueJobRun(QueueJobRunRequest request) throws JobExecutionServiceException {
        try {
            // The job is reattached before its enabled-for-processing flag is read; a job that is
            // not enabled for processing is rejected here.
            Job job = gr.reattach(request.getJob());
            if (!job.getEnabledForProcessing()) {
                throw new JobExecutionServiceException(Lang.get("services.job.execution.cannot.run3"));
            }

            JobRunTask.SITE_RECOVERY_RUN_TYPE siteRecoveryRunType = request.getSiteRecoveryRunType();
            JobRunTask.RECOVERY_TIME_OBJECTIVE_TYPE recoveryTimeObjectiveType = request.getRecoveryTimeObjectiveType();
            Integer recoveryTimeObjective = request.getRecoveryTimeObjective();
            // A site recovery job queued without a run type runs as TEST. Its recovery time
            // objective type and value then come from the job options, replacing whatever the
            // request carried.
            if(job.isSiteRecovery() && siteRecoveryRunType == null){
                siteRecoveryRunType = JobRunTask.SITE_RECOVERY_RUN_TYPE.TEST;
                recoveryTimeObjectiveType = DtoHelperService.convertTo(JobRunTask.RECOVERY_TIME_OBJECTIVE_TYPE.class, job.getJobOptions().getRecoveryTimeObjectiveType());
                recoveryTimeObjective = job.getJobOptions().getRecoveryTimeObjective();
            }

            // Backup copy jobs that target tape always get FULL_BACKUP_MODE.ACTIVE; every other
            // job uses the mode taken from the request.
            JobRunTask.FULL_BACKUP_MODE fullBackupMode =
                    Job.TYPE.BACKUP_COPY == job.getType() && Job.TARGET_STORAGE_TYPE.TAPE == job.getTargetStorageType()
                            ? JobRunTask.FULL_BACKUP_MODE.ACTIVE
                            : request.getFullBackupMode();

            JobRunTask task = new JobRunTask()
                    .setJob(job)
                    .setType(JobRunTask.TYPE.RUN)
                    .setDeadline(request.getDeadline())
                    .setAccountInfo(request.getAccount())
                    .setInitiatedByInfo(request.getInitiatedBy())
                    .setScheduled(request.isScheduled())
                    .setRunType(request.getRunType())
                    .setSourceVids(request.getSourceVids())
                    .setBackupType(request.getBackupType())
                    .setFullBackupMode(fullBackupMode)
                    .setSiteRecoveryRunType(siteRecoveryRunType)
                    .setRecoveryTimeObjectiveType(recoveryTimeObjectiveType)
                    .setRecoveryTimeObjective(recoveryTimeObjective)
                    .setFailoverType(request.getFailoverType())
                    .setJobScheduleId(request.getJobScheduleId())
                    .setUseLastRunSavepointRetentionSetting(request.isUseLastRunSavepointRetentionSetting())
                    .setCustomKeepSavepointCount(request.getCustomKeepSavepointCount())
                    .setCustomKeepSavepointType(request.getCustomKeepSavepointType())
                    .setResume(request.isResume());
            // ExecutionQueueFullException is thrown both before authorizeRuns, when the queue is
            // still null, and when offer finds no free slot. The second message reports the
            // remaining capacity and the current size.
            synchronized (LOCK) {
                if (taskQueue == null) {
                    throw new ExecutionQueueFullException(Lang.get("services.job.execution.cannot.run6"));
                }
                if (!taskQueue.offer(task)) {
                    throw new ExecutionQueueFullException(Lang.get("services.job.execution.cannot.run5", taskQueue.remainingCapacity(), taskQueue.size()));
                }
            }
        } catch (Throwable t) {
            // Throwable is caught, so the ExecutionQueueFullException thrown above also leaves as
            // a JobExecutionServiceException, with the original exception kept as the cause.
            String message = t.getMessage() == null ? Lang.get("services.job.execution.internal.error") : t.getMessage();
            throw new JobExecutionServiceException(message, t);
        }
    }


    /**
     * Returns up to the two latest executions as the DAO orders them by finish, skipped ones
     * included. cleanupZombieJob uses it to find executions that never finished.
     */
    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public List<JobExecution> getTwoLastExecutionsWithSkipped(Job job) throws JobExecutionServiceException {
        try {
            return jobExecutionDao.getLatestExecutionsOrderByFinished(job, 2);
        } catch (Throwable t) {
            throw new JobExecutionServiceException(t);
        }
    }

    /**
     * Same limit of two, but SKIPPED executions are left out by the DAO query.
     */
    @Transactional(readOnly = true, noRollbackFor = Throwable.class)
    public List<JobExecution> getTwoLastExecutionsWithoutSkipped(Job job) throws JobExecutionServiceException {
        try {
            return jobExecutionDao.getLatestExecutionsWithoutSkipped(job, 2);
        } catch (Throwable t) {
            throw new JobExecutionServiceException(t);
        }
    }

    /**
     * Returns the newest non-skipped execution, or null when the list is null or empty. The two
     * isRunningNow checks read its state.
     */
    @Transactional(readOnly = true, noRollbackFor = Throwable.class)
    public JobExecution getLastExecutionWithoutSkipped(Job job) throws JobExecutionServiceException {
        try {
            List<JobExecution> result = jobExecutionDao.getLatestExecutionsWithoutSkipped(job, 1);
            return CollectionUtils.isNotNullAndNotEmpty(result) ? result.get(0) : null;
        } catch (Throwable t) {
            throw new JobExecutionServiceException(t);
        }
    }

    /**
     * Delegates to the DAO; like every query wrapper here, any failure is wrapped in
     * JobExecutionServiceException.
     */
    public JobExecution getLastFailedExecutionInRange(Job job, DateTime start, DateTime finish) throws JobExecutionServiceException {
        try {
            return jobExecutionDao.getLastFailedExecutionInRange(job, start, finish);
        } catch (Throwable t) {
            throw new JobExecutionServiceException(t);
        }
    }

    /**
     * maxResults goes to the DAO unchanged as the size cap of the returned list.
     */
    @Transactional(readOnly = true, noRollbackFor = Throwable.class)
    public List<JobExecution> getFinishedExecutions(DateTime start, DateTime finish, int maxResults) throws JobExecutionServiceException {
        try {
            return jobExecutionDao.getFinishedExecutions(start, finish, maxResults);
        } catch (Throwable t) {
            throw new JobExecutionServiceException(t);
        }
    }

    /**
     * Running executions across all jobs, capped at maxResults by the DAO.
     */
    @Transactional(readOnly = true, noRollbackFor = Throwable.class)
    public List<JobExecution> getRunningExecutions(int maxResults) throws JobExecutionServiceException {
        try {
            return jobExecutionDao.getRunningExecutions(maxResults);
        } catch (Throwable t) {
            throw new JobExecutionServiceException(t);
        }
    }

    /**
     * Succeeded executions of one job, capped at maxResults by the DAO.
     */
    @Transactional(readOnly = true, noRollbackFor = Throwable.class)
    public List<JobExecution> getSucceededExecutions(Job job, int maxResults) throws JobExecutionServiceException {
        try {
            return jobExecutionDao.getSucceededExecutions(job, maxResults);
        } catch (Throwable t) {
            throw new JobExecutionServiceException(t);
        }
    }

    /**
     * A missing start is rejected, and that FeatureNotSupportedException is wrapped like any other
     * failure. A missing finish means up to the current time.
     */
    @Transactional(readOnly = true, noRollbackFor = Throwable.class)
    public List<JobExecution> getExecutions(Job job, DateTime start, @N DateTime finish) throws JobExecutionServiceException {
        try {
            if (start == null) {
                throw new FeatureNotSupportedException("start date must be present");
            }
            if (finish == null) {
                finish = DatetimeUtils.getCurrentDatetime();
            }
            return jobExecutionDao.get(job, start, finish);
        } catch (Throwable t) {
            throw new JobExecutionServiceException(t);
        }
    }

    /**
     * Unlike getExecutions, both ends are required here and no default is filled in.
     */
    @Transactional(readOnly = true, noRollbackFor = Throwable.class)
    public List<DateTime> getExecutionDates(Job job, DateTime start, DateTime finish, List<JobExecution.STATE> states) throws JobExecutionServiceException {
        try {
            if (start == null || finish == null) {
                throw new FeatureNotSupportedException("start and finish dates must be present");
            }
            return jobExecutionDao.getDates(job, start, finish, states);
        } catch (Throwable t) {
            throw new JobExecutionServiceException(t);
        }
    }

    /**
     * Deletes every execution record of the job together with its steps, process steps and site
     * recovery action executions. Afterwards it raises one JobExecutionsRemovedEvent listing the
     * removed ids, or raises nothing when the job had no executions.
     */
    public void removeByJob(Job job) throws JobExecutionServiceException {
        try {
            // Filled inside the closure and read after it returns; it stays final so the lambda
            // can add to it.
            final List<Long> jobExecutionIdList = new ArrayList<>();
            // The job's step records go first, then each execution's site recovery actions, then
            // the process steps for all collected ids, and the executions last. Records tied to an
            // execution are thus removed before the execution itself.
            gr.write(() -> {
                jobExecutionStepService.removeByJob(job);
                List<JobExecution> jes = gr.getMultipleByAttribute(JobExecution.class, null, "job", job);
                for (JobExecution je : jes) {
                    siteRecoveryActionExecutionService.removeByJobExecution(je);
                    jobExecutionIdList.add(je.getId());
                }
                jobProcessExecutionStepService.removeByJobExecution(jobExecutionIdList);
                gr.remove(jes);
            });
            if (!jobExecutionIdList.isEmpty()) {
                alerter.eventWarning(
                        EventConstants.SOURCE.JOB_EXECUTION,
                        new JobExecutionsRemovedEvent(jobExecutionIdList)
                );
            }
        } catch (Throwable t) {
            throw new JobExecutionServiceException(t);
        }
    }

    /**
     * Creates and saves a CREATED execution with a fresh summary, runs the optional callback on
     * it, then raises JobExecutionCreatedEvent and logs the execution and its summary.
     * startExecution later moves it to RUNNING.
     */
    public JobExecution createExecution(
            boolean isScheduled,
            Long jobScheduleId,
            final Job job,
            final JobExecution.RUN_TYPE runType,
            final String[] sourceVids,
            final JobExecution.BACKUP_TYPE backupType,
            final JobExecution.FULL_BACKUP_MODE fullBackupMode,
            final JobExecution.SITE_RECOVERY_RUN_TYPE siteRecoveryRunType,
            final JobExecution.RECOVERY_TIME_OBJECTIVE_TYPE recoveryTimeObjectiveType,
            final Integer recoveryTimeObjective,
            final JobExecution.FAILOVER_TYPE failoverType,
            final Integer customKeepSavepointCount,
            final JobScheduleConstants.CustomKeepSavepointType customKeepSavepointType,
            @N final ExecuteParamClosure<JobExecution> afterExecutionCreated,
            final boolean useLastRunSavepointRetentionSetting,
            final Boolean resume
    ) throws JobExecutionServiceException {
        try {
            // One-element arrays let the closure hand the saved execution and the built event back
            // out, since a lambda can only capture effectively final locals.
            final JobExecutionCreatedEvent[] event = new JobExecutionCreatedEvent[1];
            final JobExecution[] jobExecution = new JobExecution[1];
            gr.write(() -> {
                Job localJob = gr.reattach(job);
                JobExecutionSummary summary = new JobExecutionSummary()
                        .setScheduledRun(isScheduled);
                JobScheduleProperties schedule = null;
                // Both null and -1 mean no schedule; the schedule name is then rendered from a
                // null schedule.
                if (jobScheduleId != null && jobScheduleId != -1) {
                    schedule = gr.get(JobScheduleProperties.class, jobScheduleId);
                }
                String jobScheduleName = JobUtils.renderJobScheduleName(schedule);

                summary.setScheduleName(jobScheduleName);
                // added and started get the same instant here; startExecution overwrites started
                // with the time at which it is called.
                DateTime now = DatetimeUtils.getCurrentDatetime();
                jobExecution[0] = new JobExecution()
                        .setName(localJob.getName())
                        .setUuid(UUID.randomUUID().toString())
                        .setAdded(now)
                        .setStarted(now)
                        .setState(JobExecution.STATE.CREATED)
                        .setJob(localJob)
                        .setSummary(summary)
                        .setRunType(runType)
                        .setSourceVids(sourceVids)
                        .setBackupType(backupType)
                        .setFullBackupMode(fullBackupMode)
                        .setSiteRecoveryRunType(siteRecoveryRunType)
                        .setRecoveryTimeObjectiveType(recoveryTimeObjectiveType)
                        .setRecoveryTimeObjective(recoveryTimeObjective)
                        .setFailoverType(failoverType)
                        .setUseLastRunSavepointRetentionSetting(useLastRunSavepointRetentionSetting)
                        .setCustomKeepSavepointCount(customKeepSavepointCount)
                        .setCustomKeepSavepointType(customKeepSavepointType)
                        .setJobExecutionScheduleId(jobScheduleId)
                        .setJobPriority(localJob.getJobOptions() != null ? localJob.getJobOptions().getJobPriority() : null)
                        .setIsResume(resume);
                gr.save(jobExecution[0]);
                // The event is built inside the closure, where localJob is attached, because it
                // reads the job's statistics run count, type, target storage and hypervisor type.
                event[0] = new JobExecutionCreatedEvent(
                        isScheduled,
                        localJob.getStatistics().getRunCount(),
                        localJob,
                        runType,
                        backupType,
                        fullBackupMode,
                        jobExecution[0].getId(),
                        eventRenderingService.describe(JobUtils.toEventActivity(localJob.getType(), localJob.getTargetStorageType()), localJob.getHvType())
                );
            });

            // The callback runs after the closure has returned and before the creation event is
            // raised or the info line is logged.
            if (afterExecutionCreated != null) {
                afterExecutionCreated.execute(jobExecution[0]);
            }

            alerter.alarmInfo(EventConstants.SOURCE.JOB_EXECUTION, event[0]);
            alerter.l7info(
                    Options.prefixedBy(job),
                    "services.job.execution.job.execution.info",
                    StringUtils.toString(jobExecution[0]),
                    StringUtils.toString(jobExecution[0].getSummary())
            );

            return jobExecution[0];
        } catch (Throwable t) {
            throw new JobExecutionServiceException(t);
        }
    }

    /**
     * Moves the execution to RUNNING and sets started to the current time, replacing the value
     * createExecution gave it.
     */
    public void startExecution(JobExecution jobExecution) throws JobExecutionServiceException {
        try {
            gr.write(() -> {
                JobExecution localJobExecution = gr.reattach(jobExecution);
                localJobExecution
                        .setState(JobExecution.STATE.RUNNING)
                        .setStarted(DatetimeUtils.getCurrentDatetime());
                gr.save(localJobExecution);
            });
        } catch (Throwable t) {
            throw new JobExecutionServiceException(t);
        }
    }

    /**
     * Applies a partial progress update: any field left null in the request leaves the stored
     * value unchanged. An execution that can no longer be found is only logged with a warning.
     */
    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public void reportExecutionProgress(ReportExecutionProgressRequest request) throws JobExecutionServiceException {
        try {
            JobExecution je = gr.reattach(request.getJobExecution());
            if (je == null) {
                alerter.l7warn("services.job.execution.je.not.found", String.valueOf(request.getJobExecution()));
                return;
            }
            JobExecutionSummary summary = je.getSummary();
            if (request.getPlannedJobObjects() != null) {
                summary.setVmPlannedCount(request.getPlannedJobObjects());
            }
            Map<JobExecutionStep.STATE, Integer> states = request.getStates();
            if (states != null) {
                // When a states map is sent, all five counts are taken from it. The SUCCEEDED
                // entry must be present, because it is unboxed into an int and a missing one ends
                // the update with an exception.
                int vmOkCount = states.get(JobExecutionStep.STATE.SUCCEEDED);
                summary
                        .setVmOkCount(vmOkCount)
                        .setVmFailedCount(states.get(JobExecutionStep.STATE.FAILED))
                        .setVmSkippedCount(states.get(JobExecutionStep.STATE.SKIPPED))
                        .setVmStoppedCount(states.get(JobExecutionStep.STATE.STOPPED))
                        .setVmWaitingCount(states.get(JobExecutionStep.STATE.WAITING));
            }
            if (request.getProgress() != null) {
                // Progress is capped at 10000, the value updateSummaryStatistics writes when a run
                // completes; a report of 12500 is stored as 10000.
                summary.setProgress((request.getProgress() > CommonConstants.PROGRESS_10000) ? CommonConstants.PROGRESS_10000 : request.getProgress());
            }
            if (request.getDataTransferred() != null) {
                summary.setDataTransferred(request.getDataTransferred());
            }
            if (request.getDataTransferredUncompressed() != null) {
                summary.setDataTransferredUncompressed(request.getDataTransferredUncompressed());
            }
            if (request.getUsedSourceTransporters() != null) {
                // Node lists are replaced rather than merged: the stored collections are cleared
                // and refilled in place.
                summary.getUsedSourceNodes().clear();
                summary.getUsedSourceNodes().addAll(request.getUsedSourceTransporters());
            }
            if (request.getUsedTargetTransporters() != null) {
                summary.getUsedTargetNodes().clear();
                summary.getUsedTargetNodes().addAll(request.getUsedTargetTransporters());
            }
            gr.save(summary);
        } catch (Throwable t) {
            throw new JobExecutionServiceException(t);
        }
    }

    /**
     * Stamps the final state and finish time and, for a failed or stopped run, closes the open
     * steps. It then recounts the summary from the steps and, for STOPPED, records who stopped the
     * run.
     */
    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public JobExecution finishExecution(FinishJobExecutionRequest request) throws JobExecutionServiceException {
        try {
            JobExecution jobExecution = gr.reattach(request.getJobExecution());
            JobExecution.STATE state = request.getState();
            jobExecution.setState(state).setFinished(DatetimeUtils.getCurrentDatetime());

            if (JobExecution.STATE.FAILED.equals(state) || JobExecution.STATE.STOPPED.equals(state)) {
                // Steps get FAILED for a failed run and STOPPED for a stopped one; their finish
                // times are set right after, in both step services.
                jobExecutionStepService.updateStepStateOnJobExecutionStoppedOrFailed(
                        jobExecution,
                        JobExecution.STATE.FAILED.equals(state) ? JobExecutionStep.STATE.FAILED : JobExecutionStep.STATE.STOPPED
                );
                jobExecutionStepService.updateFinishedOnJobExecutionStoppedOrFailed(jobExecution);
                jobProcessExecutionStepService.updateFinishedOnJobExecutionStoppedOrFailed(jobExecution);
            }

            // Runs after the step updates, so the recomputed counts include the steps just moved
            // to FAILED or STOPPED.
            updateSummaryCounters(jobExecution);

            if (JobExecution.STATE.STOPPED.equals(state)) {
                // The stopper given in the request wins. Otherwise the currently logged-in user is
                // used, and null is stored when there is neither.
                Long stoppedByUserId = null;
                if (request.getStoppedByInfo() != null) {
                    stoppedByUserId = request.getStoppedByInfo().getUserId();
                } else {
                    UserInfo ui = authenticationInfoService.getLoggedUserInfoCurrent();
                    if (ui != null) {
                        stoppedByUserId = ui.getId();
                    }
                }
                jobExecution.setStoppedByUserId(stoppedByUserId);
            }
            return gr.save(jobExecution);
        } catch (Throwable t) {
            throw new JobExecutionServiceException(t);
        }
    }

    /**
     * Marks the summary complete with progress 10000, and stores duration and speed exactly as the
     * request gives them.
     */
    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public JobExecutionSummary updateSummaryStatistics(UpdateSummaryStatisticsRequest request) throws JobExecutionServiceException {
        try {
            JobExecution jobExecution = gr.reattach(request.getJobExecution());
            JobExecutionSummary summary = jobExecution.getSummary();
            summary.setProgress(CommonConstants.PROGRESS_10000)
                    .setDuration(request.getDuration())
                    .setSpeed(request.getSpeed());

            return gr.save(summary);
        } catch (Throwable t) {
            throw new JobExecutionServiceException(t);
        }
    }

    /**
     * Recomputes the five per-state counts of the summary from the execution's steps; a state with
     * no steps is stored as 0.
     */
    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public void updateSummaryCounters(JobExecution jobExecution) throws JobExecutionServiceException {
        try {
            // The counts are read before the execution is reattached, using the object exactly as
            // passed in.
            Map<JobExecutionStep.STATE, Long> counters = jobExecutionStepService.getSummary(jobExecution);
            jobExecution = gr.reattach(jobExecution);
            JobExecutionSummary summary = jobExecution.getSummary();
            summary
                    .setVmOkCount(getCounter(counters, JobExecutionStep.STATE.SUCCEEDED))
                    .setVmFailedCount(getCounter(counters, JobExecutionStep.STATE.FAILED))
                    .setVmSkippedCount(getCounter(counters, JobExecutionStep.STATE.SKIPPED))
                    .setVmStoppedCount(getCounter(counters, JobExecutionStep.STATE.STOPPED))
                    .setVmWaitingCount(getCounter(counters, JobExecutionStep.STATE.WAITING));
            gr.save(summary);
        } catch (Throwable t) {
            throw new JobExecutionServiceException(t);
        }
    }

    /**
     * A state missing from the map counts as 0, and a present Long count is narrowed with
     * intValue.
     */
    private Integer getCounter(Map<JobExecutionStep.STATE, Long> counters, JobExecutionStep.STATE state) {
        Long value = counters.get(state);
        return value == null ? 0 : value.intValue();
    }

    /**
     * Forwards a stop request to the runner registered for the job in the current tenant and
     * returns the runner's answer. It returns false when no runner holds the job. The call is made
     * while the map monitor is held.
     */
    public boolean stopJob(
            Job job,
            JobRunTask.STOP_TYPE stopType,
            @N String[] sourceVids,
            JobRunTask.STOP_REASON reason,
            I18nKey reasonDescription
    ) throws JobExecutionServiceException {
        try {
            boolean result;
            synchronized (jobExecutionContextMap) {
                JobExecutionContext context = jobExecutionContextMap.get().get(job.getId());
                if (context != null) {
                    result = context.getJobRunner().stopJob(
                            job.getId(),
                            context.getJobRunner(),
                            stopType,
                            sourceVids,
                            reason,
                            reasonDescription
                    );
                } else {
                    result = false;
                }
            }
            return result;
        } catch (Throwable t) {
            throw new JobExecutionServiceException(t);
        }
    }

    /**
     * Same lookup as stopJob but delivers a message instead; it returns false when no runner holds
     * the job.
     */
    public boolean postJobMessage(
            Job job,
            CommonConstants.JOB_MESSAGE message
    ) throws JobExecutionServiceException {
        try {
            boolean result;
            synchronized (jobExecutionContextMap) {
                JobExecutionContext context = jobExecutionContextMap.get().get(job.getId());
                if (context != null) {
                    result = context.getJobRunner().postJobMessage(
                            job.getId(),
                            context.getJobRunner(),
                            message
                    );
                } else {
                    result = false;
                }
            }
            return result;
        } catch (Throwable t) {
            throw new JobExecutionServiceException(t);
        }
    }

    /**
     * Registers a runner as the owner of a job. It fails on null arguments, before authorizeRuns
     * has set the current tenant's flag, and when another context already holds the job; the
     * AlreadyRunningException names that runner. The check and the insert happen under one lock,
     * so two runners cannot both register the same job id.
     */
    public void acceptJob(JobRunnerThread jobRunner, Job job) throws JobExecutionServiceException {
        if (job == null || jobRunner == null) {
            throw new JobExecutionServiceException(Lang.get("services.job.execution.invalid.data"));
        }
        if (!isAuthorized.get().get()) {
            throw new JobExecutionServiceException(Lang.get("services.job.execution.not.ready"));
        }
        synchronized (jobExecutionContextMap) {
            JobExecutionContext context = jobExecutionContextMap.get().get(job.getId());
            if (context != null) {
                throw new AlreadyRunningException(Lang.get("services.job.execution.cant.accept", context.getJobRunnerName()));
            }
            jobExecutionContextMap.get().put(job.getId(), new JobExecutionContext(jobRunner));
        }
    }

    /**
     * Removes the job's entry only when the caller is the runner that registered it, so a call
     * from any other runner leaves the current owner in place. Null arguments are ignored.
     */
    public void releaseJob(JobRunnerThread jobRunnerThread, Job job) {
        if (job == null || jobRunnerThread == null) {
            return;
        }
        synchronized (jobExecutionContextMap) {
            JobExecutionContext context = jobExecutionContextMap.get().get(job.getId());
            if (context != null && jobRunnerThread.equals(context.getJobRunner())) {
                jobExecutionContextMap.get().remove(job.getId());
            }
        }
    }

    /**
     * Follow-up work after a run. It triggers dependent jobs when a last state is known, and
     * requests an asynchronous, silent refresh of each listed discovery item. A vid that resolves
     * to nothing is skipped, and a refresh failure is logged without stopping the others.
     */
    public void runPostJobTasks(
            Job job,
            @N JobExecution.STATE lastExecutionState,
            @N JobExecution.RUN_TYPE lastExecutionRunType,
            @N Collection<String> diToUpdate,
            JobScheduleProperties schedule
    ) {
        if (lastExecutionState != null) {
            triggerChildJobs(
                    job,
                    lastExecutionState,
                    lastExecutionRunType,
                    schedule
            );
        }
        if (diToUpdate != null) {
            for (String diVid : diToUpdate) {
                DiscoveryItem di = InventoryUtils.get(gr, diVid);
                if (di != null) {
                    RefreshRequest refreshRequest = new RefreshRequest().setDiscoveryItem(di);
                    refreshRequest.setAsync(true).setSilent(true).setSkipOnLockFail(true).setInitiator(AbstractRequest.INITIATOR.SYSTEM);
                    try {
                        hypervisorDiscoveryService.refresh(refreshRequest);
                    } catch (HypervisorDiscoveryServiceException e) {
                        alerter.error(e);
                    }
                }
            }
        }
    }

    /**
     * Schedules a triggered run for each job that depends on the finished one, passing its vid and
     * name, the last state and run type, and the schedule id or null. Each job has its own try
     * block, so one scheduling failure does not keep the others from being scheduled.
     */
    private void triggerChildJobs(
            Job finishedJob,
            JobExecution.STATE lastExecutionState,
            JobExecution.RUN_TYPE lastExecutionRunType,
            JobScheduleProperties schedule
    ) {
        try {
            List<Job> jobsToTrigger = jobService.getTriggeredJobs(finishedJob);
            String triggeredJobVid = InventoryTypeService.toVid(finishedJob);
            Long triggeredScheduleId = schedule != null ? schedule.getId() : null;
            for (Job job : jobsToTrigger) {
                try {
                    jobSchedulingService.scheduleTriggeredRun(
                            job,
                            triggeredJobVid,
                            finishedJob.getName(),
                            lastExecutionState,
                            lastExecutionRunType,
                            triggeredScheduleId
                    );
                } catch (Throwable t) {
                    alerter.error(t);
                }
            }
        } catch (Throwable t) {
            alerter.error(t);
        }
    }

    /**
     * True when the current tenant's map holds a context with a runner for the job; no database
     * record is consulted.
     */
    public boolean isRunningNow(Job job) {
        synchronized (jobExecutionContextMap) {
            JobExecutionContext context = jobExecutionContextMap.get().get(job.getId());
            return context != null && context.getJobRunner() != null;
        }
    }

    /**
     * True only when the job has a runner, its newest non-skipped execution is RUNNING, and one of
     * that execution's steps for the given source vids is not yet in a terminal state. Any error
     * is logged and reported as not running.
     */
    public boolean isRunningNow(Job job, List<String> sourceVids) {
        if (!isRunningNow(job)) {
            return false;
        }
        try {
            return gr.readAndReturn(new ExecuteAndReturnClosure() {
                @Override
                public <T> T execute() throws Exception {
                    JobExecution lastExecution = getLastExecutionWithoutSkipped(job);
                    if (lastExecution != null && lastExecution.getState() == JobExecution.STATE.RUNNING) {
                        List<JobExecutionStep> jobExecutionSteps = jobExecutionStepService.getByJobExecution(lastExecution);
                        for (JobExecutionStep step : jobExecutionSteps) {
                            if (sourceVids.contains(step.getSourceVid()) && !step.getState().isTerminal()) {
                                return (T) Boolean.TRUE;
                            }
                        }
                    }
                    return (T) Boolean.FALSE;
                }
            });
        } catch (Throwable t) {
            alerter.error(t);
            return false;
        }
    }

    /**
     * For real-time replication jobs only: true when the newest non-skipped execution is RUNNING
     * and every step is RUNNING with a non-empty realtime session id on its job object. One step
     * outside that state gives false. An execution with no steps gives true, because the loop
     * never runs.
     */
    public boolean isRunningNowWithAllVmsInRtrState(Job job) {
        if (isRunningNow(job) && Job.TYPE.REAL_TIME_REPLICATION.equals(job.getType())) {
            try {
                return gr.readAndReturn(new ExecuteAndReturnClosure() {
                    @Override
                    public <T> T execute() throws Exception {
                        JobExecution lastExecution = getLastExecutionWithoutSkipped(job);
                        if (lastExecution != null && lastExecution.getState() == JobExecution.STATE.RUNNING) {
                            List<JobExecutionStep> jobExecutionSteps = jobExecutionStepService.getByJobExecution(lastExecution);
                            for (JobExecutionStep step : jobExecutionSteps) {
                                JobObject jobObject = jobService.collectJobObjectBySourceVidAndJob(step.getSourceVid(), job);
                                if (!(step.getState().equals(JobExecutionStep.STATE.RUNNING) && jobObject.getRealtimeSessionId() != null && !jobObject.getRealtimeSessionId().isEmpty())) {
                                    return (T) Boolean.FALSE;
                                }
                            }
                            return (T) Boolean.TRUE;
                        }
                        return (T) Boolean.FALSE;
                    }
                });
            } catch (Throwable t) {
                alerter.error(t);
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Copies the runner's live statistics into a LiveJobRunStatisticsInfo. It returns null when no
     * runner holds the job here or the runner returns no statistics.
     */
    public LiveJobRunStatisticsInfo getLiveJobRunStatisticInfo(Job job) {
        synchronized (jobExecutionContextMap) {
            JobExecutionContext context = jobExecutionContextMap.get().get(job.getId());
            if (context != null && context.getJobRunner() != null) {
                JobRunStatistics statistics = context.getJobRunner().getLiveJobRunStatistics(
                        job.getId(),
                        context.getJobRunner()
                );
                if (Objects.nonNull(statistics)) {
                    return new LiveJobRunStatisticsInfo()
                            .setDataCopyFinished(statistics.isDataCopyFinished())
                            .setDataCopyInProgress(statistics.isDataCopyInProgress())
                            .setDataCopyStarting(statistics.isDataCopyStarting())
                            .setFinalJobDataCopyReport(statistics.getFinalJobDataCopyReport())
                            .setJobLiveDataCopyReports(statistics.getJobLiveDataCopyReports())
                            .setJobStarted(statistics.getJobStarted())
                            .setCurrentBottleneck(statistics.getCurrentBottleneck());
                }
            }
            return null;
        }
    }

    /**
     * Returns the action name the runner reports for the job, or null when no runner holds it.
     */
    public String getCurrentActionName(Job job) {
        synchronized (jobExecutionContextMap) {
            JobExecutionContext context = jobExecutionContextMap.get().get(job.getId());
            if (context != null && context.getJobRunner() != null) {
                return context.getJobRunner().getCurrentActionName(
                        job.getId(),
                        context.getJobRunner()
                );
            }
            return null;
        }
    }

    /**
     * Counts running jobs across all tenants by visiting each tenant's map. The array lets the
     * closure add to a captured value, and the map monitor is held for the whole visit.
     */
    public int getRunningCount() {
        final int[] jobCount = {0};
        synchronized (jobExecutionContextMap) {
            jobExecutionContextMap.eachTenantNoException(new RunAsClosure() {
                @Override
                public <T> T execute() throws Exception {
                    jobCount[0] += jobExecutionContextMap.get().size();
                    return null;
                }
            });
        }
        return jobCount[0];
    }

    /**
     * Asks the scheduling service to plan runs for every job that has a schedule. Jobs not enabled
     * for processing are skipped, with their enabled and licensed flags logged. A failure for one
     * job is logged with its root cause and the loop goes on.
     */
    public void queueScheduled() {
        try {
            List<Job> allJobs = jobService.getJobsWithSchedule();
            if (allJobs == null || allJobs.isEmpty()) {
                return;
            }
            alerter.l7info("services.job.execution.init.found.scheduled", allJobs.size());

            for (Job job : allJobs) {
                if (!job.getEnabledForProcessing()) {
                    alerter.l7info(
                            Options.prefixedBy(job),
                            "services.job.execution.init.skipping.scheduled",
                            job.getEnabledState(),
                            job.getLicensed()
                    );
                    continue;
                }
                try {
                    jobSchedulingService.scheduleRuns(job);
                } catch (Throwable t) {
                    alerter.l7error(
                            Options.prefixedBy(job),
                            "services.job.execution.init.scheduling.failed",
                            Utils.getRootCause(t).getMessage()
                    );
                    alerter.error(t);
                }
            }
        } catch (Throwable t) {
            alerter.error(t);
        }
    }

    /**
     * Reschedules the next triggered run of each job that has one, skipping jobs not enabled for
     * processing. Unlike queueScheduled there is no per-job try, so an exception for one job ends
     * the loop and is logged by the outer catch.
     */
    public void queueTriggered() {
        try {
            List<NextTriggeredRunInfo> jobInfoList = jobService.getJobsWithNextTriggeredRun();
            if (jobInfoList == null || jobInfoList.isEmpty()) {
                return;
            }
            alerter.l7info("services.job.execution.init.found.triggered", jobInfoList.size());

            for (NextTriggeredRunInfo info : jobInfoList) {
                Job job = info.getJob();
                if (!job.getEnabledForProcessing()) {
                    alerter.l7info(
                            Options.prefixedBy(job),
                            "services.job.execution.init.skipping.scheduled",
                            job.getEnabledState(),
                            job.getLicensed()
                    );
                    continue;
                }
                jobSchedulingService.rescheduleTriggerRun(job, info.getJobScheduleProperties());
            }
        } catch (Throwable t) {
            alerter.error(t);
        }
    }

    /**
     * Opens the current tenant for job runs and, on the first call only, builds the worker pool.
     * With settings of 4 threads and a queue length of 100, four started JobRunnerThread beans end
     * up sharing one queue of 100 slots.
     */
    public synchronized void authorizeRuns() {
        isAuthorized.get().set(true);
        // The pool is global: only the first call creates it, and later calls from any tenant just
        // set their own flag above.
        if (workers == null) {
            final Integer[] max = new Integer[1];
            final Integer[] queueLength = new Integer[1];
            // The settings are read as master system, whichever tenant makes the first call.
            new RunAsClosure() {
                @Override
                public <T> T execute() throws Exception {
                    max[0] = settingsService.getIntegerValue("system.job.pool.thread.max");
                    queueLength[0] = settingsService.getIntegerValue("system.job.pool.queue.length");
                    return null;
                }
            }.runAsMasterSystemNoException();
            alerter.l7info("services.job.execution.info", queueLength[0], max[0]);
            workers = new ArrayList<>(max[0]);
            taskQueue = new ArrayBlockingQueue<>(queueLength[0]);
            for (int i = 0; i < max[0]; i++) {
                // Every worker is handed the same queue before it is started.
                JobRunnerThread t = (JobRunnerThread) beanFactory.getBean("JobRunnerThread");
                t.setQueue(taskQueue);
                workers.add(t);
                t.start();
            }
        }
    }

    /**
     * Re-enables the jobs marked must-be-enabled, with TENANT_ENABLE as the reason, but only when
     * no runner holds any job in the current tenant. A failure for one job is logged and the loop
     * goes on.
     */
    public void activateDisabledJobs() {
        try {
            synchronized (jobExecutionContextMap) {
                Map<Long, JobExecutionContext> contexts = jobExecutionContextMap.get();
                if (contexts.isEmpty()) {
                    Collection<Job> jobs = gr.getAll(Job.class);
                    for (Job job : jobs) {
                        if (job.getMustBeEnabled()) {
                            try {
                                jobService.setEnabledState(job, true, Job.DISABLE_REASON.TENANT_ENABLE);
                            } catch (Throwable t) {
                                alerter.error(t);
                            }
                        }
                    }
                }
            }
        } catch (Throwable t) {
            alerter.error(t);
        }
    }

    /**
     * Only when no runner holds any job in this tenant, every job whose status is RUNNING, or that
     * has a running execution id, is treated as left over and cleaned by cleanupZombieJob. Errors
     * are logged per job.
     */
    public void cleanupOrphans() {
        try {
            synchronized (jobExecutionContextMap) {
                Map<Long, JobExecutionContext> contexts = jobExecutionContextMap.get();
                if (contexts.isEmpty()) {
                    gr.iterateAllWithUpdate(Job.class, job -> {
                        if (Job.STATUS.RUNNING.equals(job.getStatus()) || jobExecutionDao.getRunningJobExecutionId(job.getId()) != null) {
                            try {
                                cleanupZombieJob(job);
                            } catch (Throwable t) {
                                alerter.error(t);
                            }
                        }
                    });
                }
            }
        } catch (Throwable t) {
            alerter.error(t);
        }
    }

    /**
     * Closes out the executions of a job that no runner holds. Unfinished executions among the
     * last two get a final state, their steps are closed, counters are recomputed and failure
     * events are raised; the job status and save slot are then reset. It returns at once if a
     * runner has taken the job meanwhile.
     */
    private void cleanupZombieJob(Job job) throws JobExecutionServiceException {
        try {
            synchronized (jobExecutionContextMap) {
                JobExecutionContext context = jobExecutionContextMap.get().get(job.getId());
                if (context != null) {
                    return;
                }
                DateTime now = DatetimeUtils.getCurrentDatetime();

                //special rule for realtimereplication jobs
                boolean isRealtimeReplication = job.getType() == Job.TYPE.REAL_TIME_REPLICATION;
                // Real-time replication jobs only get their save slot cleared. Their executions
                // are left as they are, so resumeRealtimeReplicationJobs can still find a RUNNING
                // one.
                if (isRealtimeReplication) {
                    try {
                        jobService.clearSaveSlot(job.getId());
                    } catch (Throwable t) {
                        alerter.error(t);
                    }
                    return;
                }

                // For flash boot jobs, counts the sources whose VM is still running. With 3 of 3
                // running, unfinished executions become SUCCEEDED; with 2 of 3 they become FAILED.
                // While any is running, no failure statistics, alarms or job status change are
                // produced.
                int totalFlashBootRunningVm = job.getType() == Job.TYPE.FLASH_BOOT ? JobUtils.countFlashBootRunningVm(job) : 0;
                boolean flashBootRunning = totalFlashBootRunningVm > 0;
                boolean allFlashBootVmRunning = false;
                if (flashBootRunning) {
                    int jobSourceCount = jobService.getSourceObjectsIncludeChildren(job).size();
                    allFlashBootVmRunning = totalFlashBootRunningVm == jobSourceCount;
                }

                // Only the two newest executions are examined, and the terminal ones among them
                // are left unchanged.
                List<JobExecution> executions = getTwoLastExecutionsWithSkipped(job);

                for (JobExecution je : executions) {
                    if (JobExecution.STATE.isTerminal(je.getState())) {
                        continue;
                    }
                    je.setState(allFlashBootVmRunning ? JobExecution.STATE.SUCCEEDED : JobExecution.STATE.FAILED);
                    // An execution that never started takes its added time as its start, so the
                    // duration below has both ends.
                    if (je.getStarted() == null) {
                        je.setStarted(je.getAdded());
                    }
                    // The duration is computed only when the finish time is filled in here:
                    // started 10:00 and now 10:30 gives 1800000 ms. An execution that already had
                    // a finish time keeps its stored duration.
                    if (je.getFinished() == null) {
                        je.setFinished(now);

                        Interval runDuration = new Interval(je.getStarted(), je.getFinished());
                        je.getSummary().setDuration(runDuration.toDurationMillis());
                    }
                    gr.save(je);
                    // The returned map links each step moved to FAILED to its source vid, and it
                    // drives the per-source alarms below.
                    Map<Long, String> jesIdToSourceVidUpdatedMap = jobExecutionStepService.updateStepStateOnJobExecutionStoppedOrFailed(je, JobExecutionStep.STATE.FAILED);
                    jobProcessExecutionStepService.updateJobStepStateOnJobExecutionStoppedOrFailed(je, JobProcessExecutionStep.STATE.FAILED);
                    // The recount comes after the steps were failed, so the summary matches them.
                    updateSummaryCounters(je);
                    if (job.isSiteRecovery()) {
                        siteRecoveryActionExecutionService.updateActionExecutionStateOnJobExecutionStoppedOrFailed(je, SiteRecoveryActionItemExecution.STATE.FAILED);
                    }
                    if (flashBootRunning) {
                        continue;
                    }
                    // A missing summary counts as an unscheduled run.
                    boolean scheduledRun = je.getSummary() != null && je.getSummary().getScheduledRun();
                    jobStatisticsService.addFailedJobRunInfo(job, scheduledRun, je.getStarted(), je.getFinished());
                    for (Map.Entry<Long, String> entry : jesIdToSourceVidUpdatedMap.entrySet()) {

                        JobExecutionStep jes = gr.get(JobExecutionStep.class, entry.getKey());
                        jobExecutionStepService.finishLogicalStepRun(jes, LogicalStep.STATE.FAILED);

                        String sourceVid = entry.getValue();
                        // Each failed source gets an EventError18 alarm with its inventory item
                        // and a descriptor built for that vid, after the step's logical run has
                        // been finished as FAILED.
                        Identifiable sourceItem = InventoryUtils.getExisting(gr, sourceVid);
                        JobTypeDescriptor sourceDescriptor = eventRenderingService.describe(JobUtils.toEventActivity(job.getType(), job.getTargetStorageType()), job.getHvType(), sourceVid);
                        alerter.alarmError(
                                EventConstants.SOURCE.JOB_EXECUTION,
                                new EventError18(
                                        job,
                                        sourceItem,
                                        Lang.get("services.job.execution.director.stopped.ungracefully.alert"),
                                        Lang.get("notification.error18.text.vm.learn.more"),
                                        sourceDescriptor
                                )
                        );
                    }
                    // One JobExecutionFailedEvent is raised per execution cleaned here, with no
                    // error text and a zero count.
                    JobTypeDescriptor descriptor = eventRenderingService.describe(JobUtils.toEventActivity(job.getType(), job.getTargetStorageType()), job.getHvType());
                    alerter.alarmInfo(
                            EventConstants.SOURCE.JOB_EXECUTION,
                            new JobExecutionFailedEvent(
                                    job,
                                    null,
                                    0,
                                    je.getId(),
                                    descriptor
                            )
                    );
                }
                if (!flashBootRunning) {
                    jobService.updateStatus(job, Job.STATUS.FAILED);
                }
                // The save slot's alarms are dismissed before the slot itself is cleared.
                if (jobService.hasSaveSlot(job.getId())) {
                    alerter.dismissAlarmsWithName(job, JobSaveSlotAlarm.class);
                    jobService.clearSaveSlot(job.getId());
                }

                alerter.l7info("services.job.execution.cleaning.crashed.job", job.getName());
            }
        } catch (Throwable t) {
            throw new JobExecutionServiceException(t);
        }
    }

    /**
     * Queues again every real-time replication job whose running execution is still RUNNING, with
     * accounts from BasicAccountInfo.createSystem and createCurrent. Jobs without a running
     * execution id are skipped. An error from queueJobRun, such as a full queue, ends the loop.
     */
    @Transactional
    public void resumeRealtimeReplicationJobs() throws JobExecutionServiceException {
        Collection<Job> jobs = gr.getAll(Job.class);
        for (final Job job : jobs) {
            Long jobExecutionId = getRunningJobExecutionId(job.getId());
            if (jobExecutionId == null) {
                continue;
            }
            JobExecution jobExecution = gr.get(JobExecution.class, jobExecutionId);
            if (jobExecution != null && JobExecution.STATE.RUNNING.equals(jobExecution.getState()) && job.getType() == Job.TYPE.REAL_TIME_REPLICATION) {
                queueJobRun(new QueueJobRunRequest(
                        job,
                        BasicAccountInfo.createSystem(),
                        BasicAccountInfo.createCurrent(),
                        null,
                        false,
                        JobRunTask.RUN_TYPE.ALL,
                        null,
                        null,
                        null,
                        null,
                        null,
                        null,
                        null,
                        null,
                        null,
                        null,
                        false,
                        true
                ));
            }
        }
    }

    /**
     * Logs the number of busy workers, the pool size and the queue length; it does nothing before
     * the pool exists.
     */
    public void runPeriodicWatchdog() {
        if (taskQueue != null && workers != null) {
            int queuedJobCount = taskQueue.size();
            int maxWorkerCount = workers.size();
            int activeWorkerCount = 0;
            for (JobRunnerThread jrt : workers) {
                if (jrt.getCurrentTask() != null) {
                    activeWorkerCount++;
                }
            }
            alerter.l7info("services.job.execution.dump.line", activeWorkerCount, maxWorkerCount, queuedJobCount);
        }
    }

    /**
     * Asks every busy worker to shut down under its task's account, offers SHUTDOWN tasks, and
     * polls every 500 ms for up to timeout milliseconds. It returns true when no worker is alive.
     * A timeout of 10000 allows 20 polls. A timeout below 500 gives 0 polls, so the loop never
     * runs and false is returned without checking.
     */
    public boolean stopAll(int timeout, JobRunTask.STOP_REASON reason, I18nKey reasonDescription) {
        if (workers != null) {
            for (JobRunnerThread jrt : workers) {
                final JobRunTask currentTask = jrt.getCurrentTask();
                if (currentTask != null) {
                    AccountInfo accountInfo = currentTask.getAccountInfo();
                    runAsService.runAsNoException(() -> jrt.shutdown(jrt, reason, reasonDescription), accountInfo);
                }
            }
            shutdownQueue();
        }

        boolean aliveLeft = true;
        int counter = 0;
        int maxCounterValue = timeout / 500;
        while (aliveLeft && counter++ != maxCounterValue) {
            aliveLeft = false;
            if (workers != null) {
                for (JobRunnerThread jrt : workers) {
                    if (jrt.isAlive()) {
                        aliveLeft = true;
                        break;
                    }
                }
            }

            if (aliveLeft) {
                shutdownQueue();
                Utils.sleepPeacefully(500);
            }
        }

        return !aliveLeft;
    }

    /**
     * Replaces each worker that died or was shut down with a new bean on the same queue, keeping
     * the pool size and each index. Pending SHUTDOWN tasks are removed first, so none are left in
     * the queue for the replacement threads. Both steps run under LOCK, so queueJobRun and
     * shutdownQueue cannot touch the queue meanwhile.
     */
    public void restartWorkers() {
        synchronized (LOCK) {
            if (workers == null || taskQueue == null) {
                return;
            }
            taskQueue.removeIf(task -> task.getType() == JobRunTask.TYPE.SHUTDOWN);
            int restartedCount = 0;
            for (int i = 0; i < workers.size(); i++) {
                JobRunnerThread jrt = workers.get(i);
                if (!jrt.isAlive() || jrt.isShutdown()) {
                    JobRunnerThread t = (JobRunnerThread) beanFactory.getBean("JobRunnerThread");
                    t.setQueue(taskQueue);
                    workers.set(i, t);
                    t.start();
                    restartedCount++;
                }
            }
            alerter.l7info("services.job.execution.workers.restarted", restartedCount, workers.size());
        }
    }

    /**
     * Pairs each failed execution in the range with its failed steps; executions with no failed
     * steps are left out of the result.
     */
    @Transactional(readOnly = true, noRollbackFor = Throwable.class)
    public List<Pair<JobExecution, List<JobExecutionStep>>> getFailedStepsInDateRange(Job targetJob, DateTime startDate, DateTime finishDate) throws JobExecutionServiceException {
        List<Pair<JobExecution, List<JobExecutionStep>>> result = new ArrayList<>();
        for (JobExecution jobExecution : getFailedExecutionsInRange(targetJob, startDate, finishDate)) {
            List<JobExecutionStep> failedSteps = jobExecutionStepService.getFailedSteps(jobExecution);
            if (failedSteps != null && !failedSteps.isEmpty()) {
                result.add(new ImmutablePair<>(jobExecution, failedSteps));
            }
        }
        return result;
    }

    @Transactional(readOnly = true, noRollbackFor = Throwable.class)
    public List<JobExecution> getFailedExecutionsInRange(Job job, DateTime start, DateTime finish) throws JobExecutionServiceException {
        try {
            return jobExecutionDao.getFailedExecutionsInRange(job, start, finish);
        } catch (Throwable t) {
            throw new JobExecutionServiceException(t);
        }
    }

    /**
     * Builds one JobExecutionInfo per day for the days ending at endTime. With days 2 and end T,
     * the query covers starts from T−2d+1ms to T. The buckets are [T−2d+1ms, T−1d+1ms) and
     * [T−1d+1ms, T+1ms), so a run started exactly at T falls in the last bucket.
     */
    @Transactional(readOnly = true)
    public List<JobExecutionInfo> getExecutionStatusInLastXDays(int days, DateTime endTime) throws JobExecutionServiceException {
        try {
            DateTime startTime = endTime.plusDays(-days).plusMillis(1);
            List<JobExecution> list =
                    gr.getList(
                            JobExecution.class,
                            Filter.create(
                                    FilterCriterion.create(
                                            "started",
                                            FilterCriterion.TYPE.GTE,
                                            startTime),
                                    FilterCriterion.create(
                                            "started",
                                            FilterCriterion.TYPE.LTE,
                                            endTime)
                            )
                    ).getList();

            List<JobExecutionInfo> executionInfo = new ArrayList<>();
            for (int i = 0; i < days; i++) {
                JobExecutionInfo info = new JobExecutionInfo();
                // Each day is labelled with the instant one second before its bucket ends.
                info.setDate(startTime.plusDays(1).minusSeconds(1));
                DateTime start = startTime, end = startTime.plusDays(1);
                Map<Job, List<JobExecution>> collect = list.stream()
                        .filter(je -> je.getStarted().compareTo(start) >= 0 && je.getStarted().compareTo(end) < 0)
                        .collect(Collectors.groupingBy(JobExecution::getJob));

                for (Job job : collect.keySet()) {
                    for (JobExecution jobExecution : collect.get(job)) {
                        switch (jobExecution.getState()) {
                            case FAILED:
                                info.setFailCount(info.getFailCount() + 1);
                                break;
                            case SUCCEEDED:
                                info.setSuccessCount(info.getSuccessCount() + 1);
                                break;
                            case STOPPED:
                                info.setStopCount(info.getStopCount() + 1);
                                break;
                            case SKIPPED:
                                info.setSkippedCount(info.getSkippedCount() + 1);
                                break;
                        }
                    }
                    // count grows once per job seen that day, not once per execution, while the
                    // state counts grow per execution. States other than the four listed add to no
                    // state count.
                    info.setCount(info.getCount() + 1);
                }
                executionInfo.add(info);
                // The next bucket starts exactly where this one ended, so no execution is counted
                // twice.
                startTime = end;
            }

            return executionInfo;
        } catch (Throwable t) {
            throw new JobExecutionServiceException(t);
        }
    }

    /**
     * Counts jobs by the state of their latest execution, either across all jobs for ROOT_GROUP or
     * for the given group and every group below it. totalAvailableJob holds the number of jobs in
     * that scope.
     */
    @Transactional(readOnly = true)
    public JobExecutionInfo getLatestExecutionStatus(Long groupId) throws JobExecutionServiceException {
        try {
            JobExecutionInfo filteredInfo = new JobExecutionInfo();

            List<JobExecutionInfo> executionInfo = jobExecutionDao.getLatestExecutionStatus();

            Map<Job, List<JobExecutionInfo>> collect = executionInfo.stream()
                    .collect(Collectors.groupingBy(JobExecutionInfo::getJob));

            List<Long> collectedIds = new ArrayList<>();
            int totalJob;
            if (groupId != JobExecutionInfo.ROOT_GROUP) {
                collectedIds.add(groupId);
                getGroupIdsRelated(collectedIds, groupId);
                totalJob = gr.getMultipleByAttribute(Job.class, Restriction.withAlias("group"), "group.id", collectedIds).size();
            } else {
                totalJob = gr.getInstanceCount(Job.class);
            }

            filteredInfo.setTotalAvailableJob(totalJob);
            for (Job job : collect.keySet()) {
                if (groupId == JobExecutionInfo.ROOT_GROUP || (job.getGroup() != null && collectedIds.contains(job.getGroup().getId()))) {
                    List<JobExecutionInfo> jobExecutionInfos = collect.get(job);
                    // A job with more than one info and any RUNNING among them counts as RUNNING;
                    // otherwise the info with the latest start decides. Infos SUCCEEDED and
                    // RUNNING therefore give RUNNING.
                    final boolean hasRunning = jobExecutionInfos.size() > 1 && jobExecutionInfos.stream().anyMatch(je -> JobExecution.STATE.RUNNING == je.getState());
                    final JobExecution.STATE state = hasRunning ? JobExecution.STATE.RUNNING : jobExecutionInfos.stream().max(Comparator.comparing(JobExecutionInfo::getStarted)).get().getState();
                    switch (state) {
                        case SUCCEEDED:
                            filteredInfo.setSuccessCount(filteredInfo.getSuccessCount() + 1);
                            break;
                        case RUNNING:
                            filteredInfo.setRunningCount(filteredInfo.getRunningCount() + 1);
                            break;
                        case STOPPED:
                            filteredInfo.setStopCount(filteredInfo.getStopCount() + 1);
                            break;
                        case SKIPPED:
                            filteredInfo.setSkippedCount(filteredInfo.getSkippedCount() + 1);
                            break;
                        case FAILED:
                            filteredInfo.setFailCount(filteredInfo.getFailCount() + 1);
                            break;
                    }
                }
            }

            return filteredInfo;
        } catch (Throwable t) {
            throw new JobExecutionServiceException(t);
        }
    }

    public JobExecution getLastExecutionByStates(@NN Job job, List<JobExecution.STATE> states) throws JobExecutionServiceException {
        try {
            return jobExecutionDao.getLastExecutionByStates(job, states);
        } catch (Throwable t) {
            throw new JobExecutionServiceException(t);
        }
    }

    public void killExpiredJobExecutions() {
        killExpiredJobExecutionsOperation.run();
    }

    /**
     * Adds the id of every group whose parent is groupId, then repeats for each of them, so the
     * list ends up holding the whole subtree below the starting group.
     */
    private void getGroupIdsRelated(List<Long> collectedIds, Long groupId) {
        List<Group> list = gr.getMultipleByAttribute(Group.class, Restriction.withAlias("group"), "group.id", groupId);
        list.forEach(group -> {
            collectedIds.add(group.getId());
            if (group.getGroup() != null && group.getGroup().getId() != null) {
                getGroupIdsRelated(collectedIds, group.getId());
            }
        });
    }

    /**
     * Records a run that was skipped: a SKIPPED execution marked as scheduled, with added, started
     * and finished set at call time. It also saves one SKIPPED step for the first source in
     * execution order, with all counters at zero. An empty execution order makes get(0) throw,
     * which leaves as JobExecutionServiceException.
     */
    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public JobExecution createJobExecutionForSkippedJobRun(
            Job job,
            JobRunTask.RUN_TYPE runType,
            Integer customKeepSavepointCount,
            JobScheduleConstants.CustomKeepSavepointType customKeepSavepointType,
            Long jobScheduleId,
            String jobScheduleName) throws JobExecutionServiceException {
        try {
            DateTime start = DateTime.now();
            List<SourceObject> orderedList = jobService.resolveExecutionOrder(job);
            final JobExecutionSummary summary = new JobExecutionSummary().setScheduleName(jobScheduleName).setScheduledRun(true);
            JobExecution jobExecution = new JobExecution()
                    .setName(job.getName())
                    .setUuid(UUID.randomUUID().toString())
                    .setAdded(start)
                    .setStarted(start)
                    .setFinished(DateTime.now())
                    .setState(JobExecution.STATE.SKIPPED)
                    .setJob(job)
                    .setSummary(summary)
                    .setRunType(DtoHelperService.convertTo(JobExecution.RUN_TYPE.class, runType))
                    .setUseLastRunSavepointRetentionSetting(false)
                    .setCustomKeepSavepointCount(customKeepSavepointCount)
                    .setCustomKeepSavepointType(customKeepSavepointType)
                    .setJobExecutionScheduleId(jobScheduleId);

            // The execution is saved first, and the saved instance is what the step refers to.
            jobExecution = gr.save(jobExecution);

            JobExecutionStep step = new JobExecutionStep()
                    .setJobExecution(jobExecution)
                    .setJob(job)
                    .setProgress(0)
                    .setProcessedItem(0L)
                    .setNewProcessedItem(0L)
                    .setSpeed(0L)
                    .setDataTransferredUncompressed(0L)
                    .setDataTransferredUncompressedLastRetry(0L)
                    .setDataTransferred(0L)
                    .setBandwidthLimit(0L)
                    .setDuration(0L)
                    .setState(JobExecutionStep.STATE.SKIPPED)
                    .setSourceVid(orderedList.get(0).getSourceVid())
                    .setDataTransferredLastRetry(0L)
                    .setStarted(start)
                    .setFinished(DateTime.now())
                    .setScheduleId(jobScheduleId);

            gr.save(step);

            return jobExecution;
        } catch (Throwable t) {
            throw new JobExecutionServiceException(t);
        }
    }

    /**
     * Finished executions of the job as selected by the DAO from the given last started time.
     */
    public List<JobExecution> getAllFinishedExecutionsByJob(@NN Job job, DateTime jobLastStartedExecution) throws JobExecutionServiceException {
        try {
            return jobExecutionDao.getAllFinishedExecutionsByJob(job, jobLastStartedExecution);
        } catch (Throwable t) {
            throw new JobExecutionServiceException(t);
        }
    }

    @Transactional(readOnly = true)
    public List<Long> getFinishedExecutionIds(Long jobId) throws JobExecutionServiceException {
        try {
            return jobExecutionDao.getFinishedExecutionIds(jobId);
        } catch (Throwable t) {
            throw new JobExecutionServiceException(t);
        }
    }

    /**
     * resumeRealtimeReplicationJobs skips any job for which this returns null.
     */
    @Transactional(readOnly = true, noRollbackFor = Throwable.class)
    public Long getRunningJobExecutionId(Long jobId) throws JobExecutionServiceException {
        try {
            return jobExecutionDao.getRunningJobExecutionId(jobId);
        } catch (Throwable t) {
            throw new JobExecutionServiceException(t);
        }
    }
}
