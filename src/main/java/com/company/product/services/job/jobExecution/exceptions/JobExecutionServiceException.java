/*
 * Checked base exception of the execution service, with message, message-and-cause and cause-only
 * constructors matching those of Exception.
 */
package com.company.product.services.job.jobExecution.exceptions;

public class JobExecutionServiceException extends Exception {
	public JobExecutionServiceException(String message) {
		super(message);
	}

	public JobExecutionServiceException(String message, Throwable cause) {
		super(message, cause);
	}

	public JobExecutionServiceException(Throwable cause) {
		super(cause);
	}
}
