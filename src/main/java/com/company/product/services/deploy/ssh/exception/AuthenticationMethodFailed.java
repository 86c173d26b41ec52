/*
 * Signals a failed SSH authentication method, with message and cause.
 */
package com.company.product.services.deploy.ssh.exception;

public class AuthenticationMethodFailed extends SshCommunicationServiceException {
	public AuthenticationMethodFailed(String message, Throwable cause) {
		super(message, cause);
	}
}
