package com.company.product.services.job.jobExecution.exceptions;

/** The run queue does not exist yet or has no free slot. */
public class ExecutionQueueFullException extends JobExecutionServiceException {
	public ExecutionQueueFullException(String message) {
		super(message);
	}
}
