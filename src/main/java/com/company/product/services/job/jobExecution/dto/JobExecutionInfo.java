package com.company.product.services.job.jobExecution.dto;

import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.management.core.model.Job;

import lombok.Data;
import lombok.NoArgsConstructor;

import org.joda.time.DateTime;

/** Execution counts of a day or of the latest runs; one row of the DAO's latest-status query carries a job, a state and a start. */
@Data
@NoArgsConstructor
public class JobExecutionInfo {
	public static final Long ROOT_GROUP = -1L;

	private DateTime date;
	private Job job;
	private JobExecution.STATE state;
	private DateTime started;
	private int count;
	private int successCount;
	private int failCount;
	private int stopCount;
	private int skippedCount;
	private int runningCount;
	private int totalAvailableJob;

	public JobExecutionInfo(Job job, JobExecution.STATE state, DateTime started) {
		this.job = job;
		this.state = state;
		this.started = started;
	}
}
