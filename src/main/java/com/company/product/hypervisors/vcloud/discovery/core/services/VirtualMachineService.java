/*
 * Files vCloud VMs into the inventory and removes VMs from the vCenter side. store upserts by uuid
 * inside one resolver write, so the lookup and the save share a session. Removal goes through a
 * VcenterConnector found by ServiceLoader, and any IO failure is rethrown as a
 * VirtualMachineServiceException.
 */
package com.company.product.hypervisors.vcloud.discovery.core.services;

import com.company.product.hypervisors.vcloud.discovery.core.model.Vapp;
import com.company.product.hypervisors.vcloud.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.vcloud.discovery.core.services.exception.VirtualMachineServiceException;
import com.company.product.hypervisors.vcloud.util.VcloudUtils;
import com.company.product.libs.vcloud.model.VmRecord;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.deploy.smb.model.HostInfo;

import java.io.IOException;
import java.util.List;
import java.util.ServiceLoader;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/** The inventory of vCloud VMs, and the vCenter side of them. */
@Service("VcloudVirtualMachineService")
public class VirtualMachineService {
	/** Reaches a vCenter to remove a VM from it. */
	public interface VcenterConnector {
		/**
		 * Implementations are found through ServiceLoader, not through Spring.
		 */
		void destroyVm(HostInfo vcenter, String vmMoref) throws IOException;
	}

	@Autowired
	private GenericResolver gr;

	/** Records the vCloud VM as an inventory item in the vApp, updating the one with the same uuid. */
	public VirtualMachine store(VmRecord record, Vapp vApp) throws Exception {
		// The inventory uuid is the last colon-separated part of the record's URN, for example
		// urn:vcloud:vm:abc gives abc.
		String uuid = VcloudUtils.toMorId(record.getId());
		// A one-element array lets the lambda hand the saved entity back, because captured locals
		// must be effectively final.
		VirtualMachine[] stored = new VirtualMachine[1];
		gr.write(() -> {
			// With no match a new VM is created. With several matches only the first returned is
			// updated.
			List<VirtualMachine> found = gr.getMultipleByAttribute(VirtualMachine.class, null, "uuid", uuid);
			VirtualMachine vm = found.isEmpty() ? new VirtualMachine() : found.get(0);
			// The vApp is reattached to this write's session so that its discovery item can be
			// read and the VM can reference it.
			Vapp target = gr.reattach(vApp);
			vm.setUuid(uuid);
			vm.setName(record.getName());
			vm.setMorRef(record.getMoref());
			vm.setVapp(target);
			// The VM inherits its vApp's director rather than taking one from the record.
			vm.setDiscoveryItem(target.getDiscoveryItem());
			stored[0] = gr.save(vm);
		});
		return stored[0];
	}

	public void destroyVmOnVcenterSide(String vmMoref, HostInfo vcenter) throws VirtualMachineServiceException {
		try {
			// The first connector ServiceLoader finds is used. When none is registered an
			// IOException is raised, which is wrapped like a connector failure.
			ServiceLoader.load(VcenterConnector.class).findFirst().orElseThrow(() -> new IOException("No vCenter connector available"))
					.destroyVm(vcenter, vmMoref);
		} catch (IOException e) {
			// The MOR is put in front of the message so the failing VM can be told apart, as in
			// vm-42: reason.
			throw new VirtualMachineServiceException(vmMoref + ": " + e.getMessage(), e);
		}
	}
}
