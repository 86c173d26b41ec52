/*
 * Finishes as FAILED each running execution whose job isRunningNow reports as not running, using
 * the service's normal finish path. Any error stops the sweep and is sent to the jobs alerter
 * instead of reaching the caller.
 */
package com.company.product.services.job.jobExecution.operations;

import com.company.product.services.job.jobExecution.JobExecutionService;
import com.company.product.services.job.jobExecution.call.FinishJobExecutionRequest;
import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.util.logging.Alerter;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/** Ends as FAILED the running executions whose job no runner holds any more. */
@Component
public class KillExpiredJobExecutionsOperation {
	@Autowired
	@Lazy
	private JobExecutionService jobExecutionService;
	@Autowired
	@Qualifier("AlerterJobs")
	private Alerter alerter;

	public void run() {
		try {
			for (JobExecution execution : jobExecutionService.getRunningExecutions(0)) {
				if (!jobExecutionService.isRunningNow(execution.getJob())) {
					// No stoppedByInfo is set, so the request carries no account.
					jobExecutionService.finishExecution(new FinishJobExecutionRequest().setJobExecution(execution).setState(JobExecution.STATE.FAILED));
				}
			}
		} catch (Throwable t) {
			alerter.error(t);
		}
	}
}
