/*
 * Checked failure of a vCloud VM service call, carrying the cause.
 */
package com.company.product.hypervisors.vcloud.discovery.core.services.exception;

public class VirtualMachineServiceException extends Exception {
	public VirtualMachineServiceException(String message, Throwable cause) {
		super(message, cause);
	}
}
