/*
 * Queues job runs on one daemon timer thread. scheduleRuns reads a job's enabled schedules that
 * have a next run time and passes each to rescheduleTriggerRun, which delays the queueing until
 * that time; scheduleTriggeredRun logs and queues without delay. Both end in queue, which sends a
 * request to the execution service and alerts on any failure.
 */
package com.company.product.services.job.management.core.scheduling;

import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.job.jobExecution.JobExecutionService;
import com.company.product.services.job.jobExecution.call.QueueJobRunRequest;
import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobScheduleProperties;
import com.company.product.services.job.run.jobRunner.thread.tasks.JobRunTask;
import com.company.product.services.util.logging.Alerter;

import jakarta.annotation.PreDestroy;

import java.util.Date;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.hibernate.SessionFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Plans the runs of jobs: a schedule's next triggered run is queued when its time comes, and a job triggered by another
 * job's end is queued at once.
 */
@Service
public class JobSchedulingService {
	@Autowired
	@Lazy
	private JobExecutionService jobExecutionService;
	@Autowired
	private SessionFactory sessionFactory;
	@Autowired
	@Qualifier("AlerterJobs")
	private Alerter alerter;
	/**
	 * A single thread runs the tasks one at a time, so a slow queueJobRun delays every later one;
	 * as a daemon it does not keep the JVM alive.
	 */
	private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(runnable -> {
		Thread thread = new Thread(runnable, "JobScheduler");
		thread.setDaemon(true);
		return thread;
	});

	@Transactional(readOnly = true)
	public void scheduleRuns(Job job) {
		for (JobScheduleProperties schedule : sessionFactory.getCurrentSession()
				.createQuery("FROM JobScheduleProperties js WHERE js.job.id = :jobId AND js.enabled = true AND js.nextTriggeredRun IS NOT NULL",
						JobScheduleProperties.class).setParameter("jobId", job.getId()).list()) {
			rescheduleTriggerRun(job, schedule);
		}
	}

	public void rescheduleTriggerRun(Job job, JobScheduleProperties schedule) {
		// Delay in ms until the schedule's time, floored at 0: a time 5000 ms ahead waits 5000 ms,
		// and one 3000 ms past runs at once. The time is read now, so later edits to the row are
		// not seen, and calling this twice queues the job twice.
		long delay = Math.max(0, schedule.getNextTriggeredRun().getTime() - new Date().getTime());
		timer.schedule(() -> queue(job, true, schedule.getId()), delay, TimeUnit.MILLISECONDS);
	}

	public void scheduleTriggeredRun(Job job, String triggeredByJobVid, String triggeredByJobName, JobExecution.STATE lastState,
			JobExecution.RUN_TYPE lastRunType, Long scheduleId) {
		alerter.l7info("services.job.scheduling.triggered", job.getName(), triggeredByJobName, triggeredByJobVid, lastState);
		// No delay, but still on the timer thread, behind any tasks already due.
		timer.execute(() -> queue(job, true, scheduleId));
	}

	private void queue(Job job, boolean scheduled, Long scheduleId) {
		// Catching Throwable logs every failure; otherwise a task's exception would be kept in its
		// unread Future and lost.
		try {
			jobExecutionService.queueJobRun(new QueueJobRunRequest(job, BasicAccountInfo.createSystem(), BasicAccountInfo.createSystem(), null,
					scheduled, JobRunTask.RUN_TYPE.ALL, null, null, null, null, null, null, null, scheduleId, null, null, false, false));
		} catch (Throwable t) {
			alerter.error(t);
		}
	}

	@PreDestroy
	private void stop() {
		// shutdownNow drops every pending delayed run and interrupts the one in progress; nothing
		// here keeps them.
		timer.shutdownNow();
	}
}
