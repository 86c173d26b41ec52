/*
 * Reads and updates the per-source steps of a job execution through the shared GenericResolver.
 * The query methods load the execution's steps by their jobExecution attribute. The summary counts
 * those steps by state, and the two stop-or-fail methods close the steps still open, one by state
 * and one by finish time. Each changed step is saved on its own.
 */
package com.company.product.services.job.executionStep;

import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.job.executionStep.model.JobExecutionStep;
import com.company.product.services.job.executionStep.model.LogicalStep;
import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.utils.DatetimeUtils;

import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/** Per-source steps of executions. */
@Service
public class JobExecutionStepService {
	@Autowired
	private GenericResolver gr;

	public List<JobExecutionStep> getByJobExecution(JobExecution je) {
		return gr.getMultipleByAttribute(JobExecutionStep.class, null, "jobExecution", je);
	}

	public List<JobExecutionStep> getFailedSteps(JobExecution je) {
		// Loads every step of the execution, then filters in memory, so steps with a null state
		// are left out.
		return getByJobExecution(je).stream().filter(s -> s.getState() == JobExecutionStep.STATE.FAILED).toList();
	}

	/** Number of steps of the execution per state. */
	public Map<JobExecutionStep.STATE, Long> getSummary(JobExecution je) {
		// EnumMap keeps its keys in enum declaration order, and a state with no steps is absent
		// rather than zero. Every step must have a non-null state here, because EnumMap rejects
		// null keys.
		Map<JobExecutionStep.STATE, Long> result = new EnumMap<>(JobExecutionStep.STATE.class);
		for (JobExecutionStep step : getByJobExecution(je)) {
			// merge starts a state at 1 and adds 1 for each later step, so states RUNNING, FAILED,
			// RUNNING give RUNNING=2 and FAILED=1.
			result.merge(step.getState(), 1L, Long::sum);
		}
		return result;
	}

	/** Steps not yet in a terminal state get the given state; returns step id to source vid of those changed. */
	public Map<Long, String> updateStepStateOnJobExecutionStoppedOrFailed(JobExecution je, JobExecutionStep.STATE state) {
		// LinkedHashMap keeps the ids in the order the steps were loaded.
		Map<Long, String> updated = new LinkedHashMap<>();
		for (JobExecutionStep step : getByJobExecution(je)) {
			// A null state counts as not terminal, so such steps are closed too. Steps already
			// SUCCEEDED, FAILED, SKIPPED or STOPPED keep their state.
			if (step.getState() == null || !step.getState().isTerminal()) {
				// The chained setter returns the step itself, so the object that is saved is the
				// same one read for the map entry.
				gr.save(step.setState(state));
				updated.put(step.getId(), step.getSourceVid());
			}
		}
		return updated;
	}

	public void updateFinishedOnJobExecutionStoppedOrFailed(JobExecution je) {
		for (JobExecutionStep step : getByJobExecution(je)) {
			// Steps that already have a finish time keep it. The current time is read separately
			// for each remaining step, so the stamps can differ slightly.
			if (step.getFinished() == null) {
				gr.save(step.setFinished(DatetimeUtils.getCurrentDatetime()));
			}
		}
	}

	public void finishLogicalStepRun(JobExecutionStep step, LogicalStep.STATE state) {
		gr.save(step.setLogicalStepState(state));
	}

	public void removeByJob(Job job) {
		// Matches steps by their job rather than by an execution, so the steps of every execution
		// of that job are removed.
		gr.remove(gr.getMultipleByAttribute(JobExecutionStep.class, null, "job", job));
	}
}
