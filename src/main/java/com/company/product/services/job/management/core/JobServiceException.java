/*
 * Checked exception for job service failures, with or without a cause.
 */
package com.company.product.services.job.management.core;

public class JobServiceException extends Exception {
	public JobServiceException(String message) {
		super(message);
	}

	public JobServiceException(String message, Throwable cause) {
		super(message, cause);
	}
}
