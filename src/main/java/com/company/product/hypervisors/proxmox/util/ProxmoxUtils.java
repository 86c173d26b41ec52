/*
 * Opens a Proxmox VE session for a VM, using the address, port and credentials stored on the VM's
 * host.
 */
package com.company.product.hypervisors.proxmox.util;

import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxHost;
import com.company.product.hypervisors.proxmox.discovery.core.model.VirtualMachine;
import com.company.product.libs.proxmox.service.ProxmoxService;
import com.company.product.services.core.dao.GenericResolver;

import java.io.IOException;

public class ProxmoxUtils {
	public static ProxmoxService createProxmoxService(GenericResolver gr, VirtualMachine vm) throws IOException {
		// The host is a lazy association, so it is reattached to the resolver's session before its
		// fields are read.
		ProxmoxHost host = gr.reattach(vm.getHost());
		return ProxmoxService.connect(host.getAddress(), host.getPort(), host.getUsername(), host.getPassword());
	}
}
