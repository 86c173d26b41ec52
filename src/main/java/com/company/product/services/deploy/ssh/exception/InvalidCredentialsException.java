/*
 * Thrown when SSH credentials are rejected, carrying message and cause.
 */
package com.company.product.services.deploy.ssh.exception;

public class InvalidCredentialsException extends SshCommunicationServiceException {
	public InvalidCredentialsException(String message, Throwable cause) {
		super(message, cause);
	}
}
