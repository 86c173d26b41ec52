/*
 * Prototype-scoped worker thread that takes tasks from a blocking queue and runs each under the
 * task's account. Once acceptJob has claimed the job, runJob builds a fresh JobRunContext and
 * statistics, creates and starts an execution, marks the job RUNNING, runs the objects and then
 * the post-run actions, and finishes; from then on the job is released whatever happens. Stop
 * calls from other threads only set the context's stop flag, which runObject polls between objects
 * and actions. Volatile fields let other threads read the task, action name and statistics during
 * a run.
 */
package com.company.product.services.job.run.jobRunner.thread;

import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.vcloud.job.run.action.job.state.VcloudRecoveryActionState;
import com.company.product.hypervisors.vcloud.job.run.action.jobObject.ImportVmToExistingVapp;
import com.company.product.services.authentication.runas.RunAsService;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.i18n.keys.I18nKey;
import com.company.product.services.job.executionStep.model.JobExecutionStep;
import com.company.product.services.job.jobExecution.JobExecutionService;
import com.company.product.services.job.jobExecution.JobProcessExecutionStepService;
import com.company.product.services.job.jobExecution.call.FinishJobExecutionRequest;
import com.company.product.services.job.jobExecution.call.ReportExecutionProgressRequest;
import com.company.product.services.job.jobExecution.call.UpdateSummaryStatisticsRequest;
import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.jobExecution.model.JobProcessExecutionStep;
import com.company.product.services.job.management.core.JobService;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.jobRunner.reporting.JobRunStatistics;
import com.company.product.services.job.run.jobRunner.thread.tasks.JobRunTask;
import com.company.product.services.job.run.processing.action.job.ApplySaveSlot;
import com.company.product.services.job.run.processing.action.jobObject.federated.FederatedBackupCopyInitial;
import com.company.product.services.job.run.processing.call.RunJobActionRequest;
import com.company.product.services.job.run.processing.call.RunJobActionResponse;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.services.job.run.processing.strategy.job.SupportsPostRun;
import com.company.product.services.job.run.processing.strategy.jobObject.SupportsMainJoRun;
import com.company.product.services.job.run.processing.strategy.jobObject.SupportsPostJoRun;
import com.company.product.services.transporter.core.TransporterVmRecovery;
import com.company.product.services.util.logging.Alerter;

import java.util.Arrays;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

import lombok.Getter;
import lombok.Setter;

import org.joda.time.DateTime;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * A worker of the job run queue. For a RUN task it claims the job, records an execution, runs the job's object actions on
 * each source object (run, then postRun on the same prototype instance), then the job's post-run actions, and finishes
 * the execution; a SHUTDOWN task ends the worker.
 */
@Component("JobRunnerThread")
@Scope("prototype")
public class JobRunnerThread extends Thread {
	private static final AtomicInteger COUNTER = new AtomicInteger();
	/** The object actions each job type runs, by bean name. */
	private static final Map<Job.TYPE, List<String>> OBJECT_ACTIONS = new EnumMap<>(Map.of(
			Job.TYPE.BACKUP_COPY, List.of(FederatedBackupCopyInitial.BEAN_NAME),
			Job.TYPE.RECOVERY_VMS, List.of(TransporterVmRecovery.BEAN_NAME, ImportVmToExistingVapp.BEAN_NAME)));
	/** The post-run actions every job runs. */
	private static final List<String> POST_RUN_ACTIONS = List.of(ApplySaveSlot.BEAN_NAME);

	@Autowired
	private JobExecutionService jobExecutionService;
	@Autowired
	private JobProcessExecutionStepService jobProcessExecutionStepService;
	@Autowired
	private JobService jobService;
	@Autowired
	private GenericResolver gr;
	@Autowired
	private BeanFactory beanFactory;
	@Autowired
	private RunAsService runAsService;
	@Autowired
	@Qualifier("AlerterJobs")
	private Alerter alerter;

	/**
	 * Must be set before start(), as run() takes from it at once.
	 */
	@Setter
	private BlockingQueue<JobRunTask> queue;
	@Getter
	private volatile JobRunTask currentTask;
	@Getter
	private volatile boolean shutdown;
	/**
	 * Set only while runJob is between creating the context and its finally block; holds() relies
	 * on it to accept stop and query calls only during a run.
	 */
	private volatile JobRunContext runContext;
	private volatile String currentActionName;
	private volatile JobRunStatistics statistics;

	public JobRunnerThread() {
		super("JobRunner-" + COUNTER.incrementAndGet());
		setDaemon(true);
	}

	@Override
	public void run() {
		while (!shutdown) {
			JobRunTask task;
			try {
				// Blocks until a task arrives; an interrupt ends the worker without setting
				// shutdown.
				task = queue.take();
			} catch (InterruptedException e) {
				return;
			}
			// A SHUTDOWN task ends this worker only; any tasks left in the queue stay there.
			if (task.getType() == JobRunTask.TYPE.SHUTDOWN) {
				shutdown = true;
				return;
			}
			currentTask = task;
			try {
				runAsService.runAsNoException(() -> runJob(task), task.getAccountInfo());
			} finally {
				currentTask = null;
			}
		}
	}

	private void runJob(JobRunTask task) {
		Job job = task.getJob();
		try {
			// If acceptJob fails, nothing is recorded and releaseJob is not called, since the try
			// with the finally below is not yet entered.
			jobExecutionService.acceptJob(this, job);
		} catch (Exception e) {
			alerter.error(e);
			return;
		}
		JobExecution execution = null;
		runContext = new JobRunContext(job);
		// Each run gets a fresh context; RECOVERY_VMS runs start with a VcloudRecoveryActionState
		// that their actions can fetch by class.
		if (job.getType() == Job.TYPE.RECOVERY_VMS) {
			runContext.addActionState(new VcloudRecoveryActionState());
		}
		statistics = new JobRunStatistics();
		statistics.setJobStarted(DateTime.now());
		try {
			execution = jobExecutionService.createExecution(task.isScheduled(), task.getJobScheduleId(), job,
					DtoHelperService.convertTo(JobExecution.RUN_TYPE.class, task.getRunType()), task.getSourceVids(),
					DtoHelperService.convertTo(JobExecution.BACKUP_TYPE.class, task.getBackupType()),
					DtoHelperService.convertTo(JobExecution.FULL_BACKUP_MODE.class, task.getFullBackupMode()),
					DtoHelperService.convertTo(JobExecution.SITE_RECOVERY_RUN_TYPE.class, task.getSiteRecoveryRunType()),
					DtoHelperService.convertTo(JobExecution.RECOVERY_TIME_OBJECTIVE_TYPE.class, task.getRecoveryTimeObjectiveType()),
					task.getRecoveryTimeObjective(), DtoHelperService.convertTo(JobExecution.FAILOVER_TYPE.class, task.getFailoverType()),
					task.getCustomKeepSavepointCount(), task.getCustomKeepSavepointType(), null, task.isUseLastRunSavepointRetentionSetting(),
					task.isResume());
			jobExecutionService.startExecution(execution);
			// The job is marked RUNNING only after the execution has started; if createExecution
			// fails, execution stays null and the job's status is never touched.
			jobService.updateStatus(job, Job.STATUS.RUNNING);
			JobExecution.STATE state = runObjects(task, execution);
			// Post-run actions run even after a stop, and a stop then overrides the result, so a
			// run whose objects all succeeded still finishes STOPPED.
			runPostRunActions(execution);
			if (runContext.isStopped()) {
				state = JobExecution.STATE.STOPPED;
			}
			finish(job, execution, state, task);
		} catch (Throwable t) {
			alerter.error(t);
			if (execution != null) {
				finish(job, execution, JobExecution.STATE.FAILED, task);
			}
		} finally {
			runContext = null;
			currentActionName = null;
			jobExecutionService.releaseJob(this, job);
		}
	}

	private JobExecution.STATE runObjects(JobRunTask task, JobExecution execution) throws Exception {
		Job job = task.getJob();
		List<SourceObject> objects = jobService.resolveExecutionOrder(job);
		// Only SELECTED runs with vids are filtered, so a SELECTED run with null vids runs every
		// object; child objects are kept or dropped by their own source vid.
		if (task.getRunType() == JobRunTask.RUN_TYPE.SELECTED && task.getSourceVids() != null) {
			List<String> selected = Arrays.asList(task.getSourceVids());
			objects.removeIf(object -> !selected.contains(object.getSourceVid()));
		}
		jobExecutionService.reportExecutionProgress(new ReportExecutionProgressRequest().setJobExecution(execution).setPlannedJobObjects(objects.size()));
		JobExecution.STATE result = JobExecution.STATE.SUCCEEDED;
		for (int i = 0; i < objects.size(); i++) {
			SourceObject object = objects.get(i);
			// The step is saved as RUNNING before the object runs, then saved again with its end
			// state and full progress of 10000.
			JobExecutionStep step = gr.save(new JobExecutionStep().setJobExecution(execution).setJob(job).setSourceVid(object.getSourceVid())
					.setState(JobExecutionStep.STATE.RUNNING).setStarted(DateTime.now()).setScheduleId(task.getJobScheduleId()));
			JobExecutionStep.STATE state = runObject(new JobObjectRunContext(runContext, object), job);
			gr.save(step.setState(state).setFinished(DateTime.now()).setProgress(10000));
			// Any failed object makes the run FAILED, but the loop goes on; SKIPPED and STOPPED
			// objects leave the result as it is.
			if (state == JobExecutionStep.STATE.FAILED) {
				result = JobExecution.STATE.FAILED;
			}
			jobExecutionService.updateSummaryCounters(execution);
			// Progress is on a 0 to 10000 scale with integer division: with 3 objects it reports
			// 3333, 6666, then 10000. An empty list skips the loop, so there is no division by
			// zero.
			jobExecutionService.reportExecutionProgress(new ReportExecutionProgressRequest().setJobExecution(execution)
					.setProgress((i + 1) * 10000 / objects.size()));
		}
		return result;
	}

	private JobExecutionStep.STATE runObject(JobObjectRunContext context, Job job) {
		// The stop flag is checked before the object and before each action, so after a stop every
		// remaining object still gets a step, recorded STOPPED.
		if (runContext.isStopped()) {
			return JobExecutionStep.STATE.STOPPED;
		}
		JobExecutionStep.STATE state = JobExecutionStep.STATE.SUCCEEDED;
		for (String name : OBJECT_ACTIONS.getOrDefault(job.getType(), List.of())) {
			if (runContext.isStopped()) {
				return JobExecutionStep.STATE.STOPPED;
			}
			currentActionName = name;
			Object action = beanFactory.getBean(name);
			RunJobObjectActionRequest request = new RunJobObjectActionRequest(context);
			RunJobObjectActionResponse response = action instanceof SupportsMainJoRun main ? main.run(request) : null;
			if (action instanceof SupportsPostJoRun post) {
				RunJobObjectActionResponse postResponse = post.postRun(request);
				// The main response wins unless it is null or SKIP_RUN, in which case postRun's
				// response is used; postRun is called whatever run returned. Run SKIP_RUN with
				// postRun FAILED gives FAILED, while run SKIPPED with postRun FAILED gives
				// SKIPPED.
				response = response == null || response.getState() == RunJobObjectActionResponse.STATE.SKIP_RUN ? postResponse : response;
			}
			// An action with no response, such as one implementing neither interface, leaves the
			// state unchanged.
			if (response == null) {
				continue;
			}
			// FAILED and STOPPED end the object at once; SKIPPED is kept while later actions still
			// run, and no later response sets it back to SUCCEEDED.
			switch (response.getState()) {
				case FAILED:
					if (response.getError() != null) {
						alerter.error(response.getError());
					}
					return JobExecutionStep.STATE.FAILED;
				case STOPPED:
					return JobExecutionStep.STATE.STOPPED;
				case SKIPPED:
					state = JobExecutionStep.STATE.SKIPPED;
					break;
				default:
					break;
			}
		}
		return state;
	}

	private void runPostRunActions(JobExecution execution) {
		// Each post-run action is logged as a process step, and a failure is caught per action, so
		// the next action and finish still run and the run's result is unchanged. getBean, the
		// cast and the step start are outside the try, so errors there reach runJob and fail the
		// run.
		for (String name : POST_RUN_ACTIONS) {
			currentActionName = name;
			SupportsPostRun action = (SupportsPostRun) beanFactory.getBean(name);
			JobProcessExecutionStep step = jobProcessExecutionStepService.start(execution, action.getPostJobProcessLogicalStep());
			JobProcessExecutionStep.STATE state = JobProcessExecutionStep.STATE.SUCCEEDED;
			try {
				if (action.postRun(new RunJobActionRequest(runContext)).getState() == RunJobActionResponse.STATE.SKIPPED) {
					state = JobProcessExecutionStep.STATE.SKIPPED;
				}
			} catch (Throwable t) {
				alerter.error(t);
				state = JobProcessExecutionStep.STATE.FAILED;
			}
			jobProcessExecutionStepService.finish(step, state);
		}
	}

	private void finish(Job job, JobExecution execution, JobExecution.STATE state, JobRunTask task) {
		try {
			long duration = DateTime.now().getMillis() - statistics.getJobStarted().getMillis();
			jobExecutionService.updateSummaryStatistics(new UpdateSummaryStatisticsRequest().setJobExecution(execution).setDuration(duration)
					.setSpeed(0L));
			jobExecutionService.finishExecution(new FinishJobExecutionRequest().setJobExecution(execution).setState(state)
					.setStoppedByInfo(task.getInitiatedByInfo()));
			// Only FAILED maps to a FAILED job; SUCCEEDED and STOPPED runs both leave the job OK.
			jobService.updateStatus(job, state == JobExecution.STATE.FAILED ? Job.STATUS.FAILED : Job.STATUS.OK);
			jobExecutionService.runPostJobTasks(job, state, execution.getRunType(), null, null);
		} catch (Throwable t) {
			alerter.error(t);
		}
	}

	private boolean holds(Long jobId, JobRunnerThread runner) {
		// currentTask is read once so all checks see the same task; runner must be this very
		// object, and jobId must not be null because equals is called on it.
		JobRunTask task = currentTask;
		return runner == this && task != null && task.getJob() != null && jobId.equals(task.getJob().getId()) && runContext != null;
	}

	/** Asks the run of the job to stop; the runner checks between actions. */
	public boolean stopJob(Long jobId, JobRunnerThread runner, JobRunTask.STOP_TYPE stopType, String[] sourceVids, JobRunTask.STOP_REASON reason,
			I18nKey reasonDescription) {
		if (!holds(jobId, runner)) {
			return false;
		}
		alerter.l7info("services.job.runner.stop.requested", jobId, stopType, reason);
		// Only the whole run is stopped; it takes effect at runObject's next check, so an action
		// in progress finishes first.
		runContext.stop();
		return true;
	}

	public boolean postJobMessage(Long jobId, JobRunnerThread runner, CommonConstants.JOB_MESSAGE message) {
		if (!holds(jobId, runner)) {
			return false;
		}
		if (message == CommonConstants.JOB_MESSAGE.STOP) {
			runContext.stop();
		}
		return true;
	}

	/** Ends the worker after its current job, which is asked to stop. */
	public void shutdown(JobRunnerThread runner, JobRunTask.STOP_REASON reason, I18nKey reasonDescription) {
		// The flag is read only at the top of the run loop, so the worker ends after the current
		// run returns; with no run the context is null and only the flag is set.
		shutdown = true;
		JobRunContext context = runContext;
		if (context != null) {
			context.stop();
		}
	}

	public JobRunStatistics getLiveJobRunStatistics(Long jobId, JobRunnerThread runner) {
		return holds(jobId, runner) ? statistics : null;
	}

	public String getCurrentActionName(Long jobId, JobRunnerThread runner) {
		return holds(jobId, runner) ? currentActionName : null;
	}
}
