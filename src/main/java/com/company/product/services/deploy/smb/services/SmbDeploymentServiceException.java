/*
 * Checked failure of SMB deployment, carrying only a message, no cause.
 */
package com.company.product.services.deploy.smb.services;

public class SmbDeploymentServiceException extends Exception {
	public SmbDeploymentServiceException(String message) {
		super(message);
	}
}
