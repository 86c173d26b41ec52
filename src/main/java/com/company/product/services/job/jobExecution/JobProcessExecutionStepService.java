/*
 * Records the job-level steps of an execution through the GenericResolver, linking each step to
 * its execution by id only. start saves a new step as RUNNING with the current time, and finish
 * sets its end state and time. The two stop-or-fail methods close the steps left open, and removal
 * takes execution ids in bulk.
 */
package com.company.product.services.job.jobExecution;

import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.jobExecution.model.JobProcessExecutionStep;
import com.company.product.services.job.jobExecution.model.JobProcessLogicalStep;
import com.company.product.utils.DatetimeUtils;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/** Job-level steps of executions (the post-run actions of a job). */
@Service
public class JobProcessExecutionStepService {
	@Autowired
	private GenericResolver gr;

	public JobProcessExecutionStep start(JobExecution execution, JobProcessLogicalStep.STEP step) {
		// The execution must already have an id, since only its id is stored on the step.
		return gr.save(new JobProcessExecutionStep().setJobExecutionId(execution.getId()).setStep(step)
				.setState(JobProcessExecutionStep.STATE.RUNNING).setStarted(DatetimeUtils.getCurrentDatetime()));
	}

	public JobProcessExecutionStep finish(JobProcessExecutionStep step, JobProcessExecutionStep.STATE state) {
		return gr.save(step.setState(state).setFinished(DatetimeUtils.getCurrentDatetime()));
	}

	private List<JobProcessExecutionStep> getByJobExecution(JobExecution je) {
		return gr.getMultipleByAttribute(JobProcessExecutionStep.class, null, "jobExecutionId", je.getId());
	}

	/** Open steps of the execution get the given state. */
	public void updateJobStepStateOnJobExecutionStoppedOrFailed(JobExecution je, JobProcessExecutionStep.STATE state) {
		for (JobProcessExecutionStep step : getByJobExecution(je)) {
			// Only RUNNING steps change; steps that have already ended keep their state.
			if (step.getState() == JobProcessExecutionStep.STATE.RUNNING) {
				gr.save(step.setState(state));
			}
		}
	}

	/** Steps without a finish time get the current time. */
	public void updateFinishedOnJobExecutionStoppedOrFailed(JobExecution je) {
		for (JobProcessExecutionStep step : getByJobExecution(je)) {
			// The clock is read once per step, so the stamps can differ slightly.
			if (step.getFinished() == null) {
				gr.save(step.setFinished(DatetimeUtils.getCurrentDatetime()));
			}
		}
	}

	public void removeByJobExecution(List<Long> jobExecutionIds) {
		// An empty list returns early, skipping both the lookup and the remove.
		if (!jobExecutionIds.isEmpty()) {
			gr.remove(gr.getMultipleByAttribute(JobProcessExecutionStep.class, null, "jobExecutionId", jobExecutionIds));
		}
	}
}
