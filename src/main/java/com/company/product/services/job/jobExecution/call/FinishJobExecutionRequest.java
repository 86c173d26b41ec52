/*
 * Carries the execution to end, the state to end it in and the account that stopped it, which may
 * stay null; fields are set through chained setters.
 */
package com.company.product.services.job.jobExecution.call;

import com.company.product.services.authentication.model.AccountInfo;
import com.company.product.services.job.jobExecution.model.JobExecution;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class FinishJobExecutionRequest {
	private JobExecution jobExecution;
	private JobExecution.STATE state;
	private AccountInfo stoppedByInfo;
}
