/*
 * Checked failure of hypervisor discovery, carrying only a message.
 */
package com.company.product.services.hypervisor.core;

public class HypervisorDiscoveryServiceException extends Exception {
	public HypervisorDiscoveryServiceException(String message) {
		super(message);
	}
}
