package com.company.product.services.job.jobExecution.model;

import com.company.product.services.job.run.jobRunner.thread.JobRunnerThread;

import lombok.AllArgsConstructor;
import lombok.Getter;

/** The runner that holds a job while it runs. */
@Getter
@AllArgsConstructor
public class JobExecutionContext {
	private final JobRunnerThread jobRunner;

	public String getJobRunnerName() {
		return jobRunner.getName();
	}
}
