/*
 * Checked base for the SSH service exceptions, with message and cause.
 */
package com.company.product.services.deploy.ssh.exception;

public class SshCommunicationServiceException extends Exception {
	public SshCommunicationServiceException(String message, Throwable cause) {
		super(message, cause);
	}
}
