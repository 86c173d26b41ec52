/*
 * Checked exception that carries a message and its cause. AbstractRunSiteRecoveryAction's failure
 * handling declares it.
 */
package com.company.product.services.job.siteRecoveryActionExecution;

public class SiteRecoveryActionExecutionServiceException extends Exception {
	public SiteRecoveryActionExecutionServiceException(String message, Throwable cause) {
		super(message, cause);
	}
}
