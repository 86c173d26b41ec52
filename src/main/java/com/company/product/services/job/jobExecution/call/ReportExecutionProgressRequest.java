/*
 * Carries one progress report for an execution: per-state step counts, overall progress, transfer
 * totals and the transporters used, set through chained setters.
 */
package com.company.product.services.job.jobExecution.call;

import com.company.product.services.job.executionStep.model.JobExecutionStep;
import com.company.product.services.job.jobExecution.model.JobExecution;

import java.util.List;
import java.util.Map;

import lombok.Data;
import lombok.experimental.Accessors;

/** A partial progress update; fields left null keep their stored values. */
@Data
@Accessors(chain = true)
public class ReportExecutionProgressRequest {
	private JobExecution jobExecution;
	private Integer plannedJobObjects;
	private Map<JobExecutionStep.STATE, Integer> states;
	/**
	 * Boxed types let each field stay null, which the class comment reads as keeping the stored
	 * value.
	 */
	private Integer progress;
	private Long dataTransferred;
	private Long dataTransferredUncompressed;
	private List<String> usedSourceTransporters;
	private List<String> usedTargetTransporters;
}
