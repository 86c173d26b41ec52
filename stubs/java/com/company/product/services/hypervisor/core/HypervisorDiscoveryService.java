/*
 * Stands in for the discovery of the hypervisor hosts (vCenter, Hyper-V, Proxmox inventories), which are not here:
 * the stored inventory in the product database is the only one, so a refresh re-reads nothing from a host and only
 * honours a stop request.
 */
package com.company.product.services.hypervisor.core;

import com.company.product.services.core.progress.StopListener;
import com.company.product.services.hypervisor.core.call.RefreshRequest;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;

import org.springframework.stereotype.Service;

@Service
public class HypervisorDiscoveryService {
	public void refresh(VirtualMachine vm, StopListener stopListener) throws InterruptedException {
		if (stopListener != null && stopListener.isStopped()) {
			throw new InterruptedException("Discovery of " + vm.getName() + " was stopped");
		}
	}

	public void refresh(RefreshRequest request) throws HypervisorDiscoveryServiceException {
		if (request.getDiscoveryItem() == null) {
			throw new HypervisorDiscoveryServiceException("Nothing to refresh");
		}
	}
}
