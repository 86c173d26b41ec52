/*
 * Carries the duration and speed to record for an execution, set through chained setters.
 */
package com.company.product.services.job.jobExecution.call;

import com.company.product.services.job.jobExecution.model.JobExecution;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class UpdateSummaryStatisticsRequest {
	private JobExecution jobExecution;
	private Long duration;
	private Long speed;
}
