/*
 * Checked exception for runner failures, built from a message or a cause.
 */
package com.company.product.services.job.run.jobRunner.exception;

public class JobRunnerException extends Exception {
	public JobRunnerException(String message) {
		super(message);
	}

	public JobRunnerException(Throwable cause) {
		super(cause);
	}
}
