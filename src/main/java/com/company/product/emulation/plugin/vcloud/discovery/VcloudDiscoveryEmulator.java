package com.company.product.emulation.plugin.vcloud.discovery;

import com.company.product.hypervisors.vcloud.discovery.core.model.VcloudDiscoveryItem;
import com.company.product.hypervisors.vcloud.discovery.core.model.VirtualMachine;
import com.company.product.services.core.dao.GenericResolver;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/** Outside production mode: makes the vCloud inventory hold VMs no vCloud Director was asked about. */
@Component
public class VcloudDiscoveryEmulator {
	@Autowired
	private GenericResolver gr;

	/** The emulated VM with the MOR in the discovery item, added to the inventory the first time. */
	public VirtualMachine accountEmulated(String morId, VcloudDiscoveryItem di) throws Exception {
		VirtualMachine[] result = new VirtualMachine[1];
		gr.write(() -> {
			VcloudDiscoveryItem item = gr.reattach(di);
			for (VirtualMachine vm : gr.getMultipleByAttribute(VirtualMachine.class, null, "morRef", morId)) {
				if (vm.getDiscoveryItem() != null && vm.getDiscoveryItem().getId().equals(item.getId())) {
					result[0] = vm;
					return;
				}
			}
			VirtualMachine vm = new VirtualMachine();
			vm.setName(morId);
			vm.setUuid(morId);
			vm.setMorRef(morId);
			vm.setDiscoveryItem(item);
			result[0] = gr.save(vm);
		});
		return result[0];
	}
}
