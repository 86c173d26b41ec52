package com.company.product.services.job.jobExecution.exceptions;

/** The job is already held by another runner. */
public class AlreadyRunningException extends JobExecutionServiceException {
	public AlreadyRunningException(String message) {
		super(message);
	}
}
