/*
 * Tests the job execution service inside the shared started program. It covers queued runs taken
 * by the real job runners, stopping a run midway, one runner holding a job, refused requests, and
 * executions that are created and started by hand without a runner and then finished or cleaned
 * up.
 */
package com.company.product.services.job.jobExecution;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.company.product.TestContext;
import com.company.product.constants.CommonConstants.HvType;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.job.executionStep.JobExecutionStepService;
import com.company.product.services.job.executionStep.model.JobExecutionStep;
import com.company.product.services.job.jobExecution.call.FinishJobExecutionRequest;
import com.company.product.services.job.jobExecution.events.JobExecutionsRemovedEvent;
import com.company.product.services.job.jobExecution.exceptions.AlreadyRunningException;
import com.company.product.services.job.jobExecution.exceptions.JobExecutionServiceException;
import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.run.jobRunner.thread.JobRunnerThread;
import com.company.product.services.job.run.jobRunner.thread.tasks.JobRunTask;
import com.company.product.services.util.logging.Alerter;

import java.util.Arrays;
import java.util.List;

import org.hibernate.SessionFactory;
import org.joda.time.DateTime;
import org.junit.jupiter.api.Test;

class JobExecutionServiceTest {
	private final JobExecutionService service = TestContext.bean(JobExecutionService.class);
	private final GenericResolver gr = TestContext.bean(GenericResolver.class);
	private final SessionFactory sessionFactory = TestContext.bean(SessionFactory.class);

	/**
	 * The objects are added before the persist and their source vids take the form "VM:n"; the
	 * summary counts below expect one VM per object.
	 */
	private Job save(String name, Job.STATUS status, String... sourceVids) throws Exception {
		Job job = new Job();
		job.setName(name);
		job.setType(Job.TYPE.BACKUP);
		job.setHvType(HvType.VMWARE);
		job.setStatus(status);
		for (String sourceVid : sourceVids) {
			JobObject object = new JobObject();
			object.setJob(job);
			object.setSourceVid(sourceVid);
			job.getObjects().add(object);
		}
		// persist assigns the id that every later call and lookup of this job relies on.
		gr.write(() -> sessionFactory.getCurrentSession().persist(job));
		return job;
	}

	@Test
	void queuedRunIsExecutedByARunnerAndReadBack() throws Exception {
		// One second back, so the range queries below still include a run that started within the
		// current second.
		DateTime before = DateTime.now().minusSeconds(1);
		Job job = save("Nightly", Job.STATUS.OK, "VM:1", "VM:2");
		TestContext.queueRun(job);
		JobExecution execution = TestContext.endedRun(job);
		assertEquals(JobExecution.STATE.SUCCEEDED, execution.getState());
		// Both objects, VM:1 and VM:2, ended OK.
		assertEquals(2, execution.getSummary().getVmOkCount());
		assertEquals(10000, execution.getSummary().getProgress());
		// endedRun has already waited for the runner to release the job, so this holds right away.
		assertFalse(service.isRunningNow(job));
		assertEquals(List.of(execution.getId()), service.getSucceededExecutions(job, 10).stream().map(JobExecution::getId).toList());
		// A null end leaves the range open.
		assertEquals(1, service.getExecutions(job, before, null).size());
		assertEquals(1, service.getExecutionDates(job, before, DateTime.now(), List.of(JobExecution.STATE.SUCCEEDED)).size());
		assertTrue(service.getRunningExecutions(10).stream().noneMatch(e -> e.getJob().getId().equals(job.getId())));
		assertEquals(null, service.getLastFailedExecutionInRange(job, before, DateTime.now()));

		service.removeByJob(job);
		assertTrue(service.getExecutions(job, before, null).isEmpty());
		// Removing the runs of a job raises an event that the jobs alerter keeps undismissed.
		assertTrue(TestContext.bean("AlerterJobs", Alerter.class).existNotDismissed(JobExecutionsRemovedEvent.class));
	}

	@Test
	void aStoppedRunLeavesTheObjectsNotYetRunStopped() throws Exception {
		String[] vids = new String[40];
		Arrays.setAll(vids, i -> "VM:" + (1000 + i));
		Job job = save("Large", Job.STATUS.OK, vids);
		TestContext.queueRun(job);
		// stopJob is retried until it reports true, at most 500 times 10 ms apart, about 5 s,
		// while the queued run gets going.
		for (int i = 0; i < 500 && !service.stopJob(job, JobRunTask.STOP_TYPE.ALL, null, JobRunTask.STOP_REASON.USER, null); i++) {
			Thread.sleep(10);
		}
		JobExecution execution = TestContext.endedRun(job);
		assertEquals(JobExecution.STATE.STOPPED, execution.getState());
		assertTrue(execution.getSummary().getVmStoppedCount() > 0);
		// Every object ends either OK or stopped: 40 in all, with at least one stopped.
		assertEquals(40, execution.getSummary().getVmOkCount() + execution.getSummary().getVmStoppedCount());
	}

	@Test
	void aJobHeldByOneRunnerIsRefusedToAnotherUntilReleased() throws Exception {
		Job job = save("Held", Job.STATUS.OK, "VM:3");
		JobRunnerThread first = TestContext.get().getBean("JobRunnerThread", JobRunnerThread.class);
		// A second lookup under the same name; the assertions below depend on the two counting as
		// different runners.
		JobRunnerThread second = TestContext.get().getBean("JobRunnerThread", JobRunnerThread.class);
		service.acceptJob(first, job);
		assertThrows(AlreadyRunningException.class, () -> service.acceptJob(second, job));
		assertTrue(service.isRunningNow(job));
		// A release by a runner that does not hold the job leaves it held.
		service.releaseJob(second, job);
		assertTrue(service.isRunningNow(job));
		// Only the release by the holder frees the job.
		service.releaseJob(first, job);
		assertFalse(service.isRunningNow(job));
	}

	@Test
	void refusedRequestsEndInServiceExceptions() throws Exception {
		Job job = save("Disabled", Job.STATUS.OK, "VM:4");
		// Disabled on the stored copy loaded inside the write block; the local job instance passed
		// to the calls below is not changed.
		gr.write(() -> sessionFactory.getCurrentSession().get(Job.class, job.getId()).setEnabledState(false));
		assertThrows(JobExecutionServiceException.class, () -> TestContext.queueRun(job));
		assertThrows(JobExecutionServiceException.class, () -> service.getExecutions(job, null, null));
	}

	@Test
	void stoppedRunClosesItsOpenStepsAndCountsThem() throws Exception {
		Job job = save("Stopped", Job.STATUS.RUNNING, "VM:5");
		// Created and started directly, without queueing, so no runner takes it; the job is
		// already saved as RUNNING to match.
		JobExecution execution = service.createExecution(false, null, job, JobExecution.RUN_TYPE.ALL, null, null, null, null, null, null, null, null,
				null, null, false, false);
		service.startExecution(execution);
		// An open RUNNING step for the job's only object, left open when the run is finished.
		gr.write(() -> gr.save(new JobExecutionStep().setJobExecution(execution).setJob(job).setSourceVid("VM:5").setState(JobExecutionStep.STATE.RUNNING)));
		// Finishing as STOPPED closes the open step as STOPPED and counts it: one open step gives
		// one stopped VM.
		JobExecution stopped = service.finishExecution(new FinishJobExecutionRequest().setJobExecution(execution).setState(JobExecution.STATE.STOPPED));
		assertEquals(1, stopped.getSummary().getVmStoppedCount());
		List<JobExecutionStep> steps = TestContext.bean(JobExecutionStepService.class).getByJobExecution(execution);
		assertEquals(JobExecutionStep.STATE.STOPPED, steps.get(0).getState());
	}

	@Test
	void executionsLeftWithoutARunnerAreFailedByTheOrphanCleanup() throws Exception {
		Job job = save("Orphan", Job.STATUS.RUNNING, "VM:6");
		JobExecution execution = service.createExecution(false, null, job, JobExecution.RUN_TYPE.ALL, null, null, null, null, null, null, null, null,
				null, null, false, false);
		service.startExecution(execution);
		// The started execution is held by no runner, so cleanup fails it and sets the job status
		// to FAILED as well.
		service.cleanupOrphans();
		assertEquals(JobExecution.STATE.FAILED, service.getLastExecutionWithoutSkipped(job).getState());
		assertEquals(Job.STATUS.FAILED, gr.get(Job.class, job.getId()).getStatus());
	}
}
