package com.company.product.libs.vcloud.service.call.composeVApp;

import lombok.AllArgsConstructor;
import lombok.Getter;

/** Moves the VMs of the source vApp into the target vApp, the VM named vmName; sourceDelete removes the emptied source vApp. */
@Getter
@AllArgsConstructor
public class RecomposeVAppRequest {
	private final String sourceVappUuid;
	private final String vappUuid;
	private final String vappName;
	private final String storageProfileUuid;
	private final String description;
	private final String vmName;
	private final boolean sourceDelete;
}
