/*
 * SSH timeout failure; distinct from java.util.concurrent.TimeoutException.
 */
package com.company.product.services.deploy.ssh.exception;

public class TimeoutException extends SshCommunicationServiceException {
	public TimeoutException(String message, Throwable cause) {
		super(message, cause);
	}
}
