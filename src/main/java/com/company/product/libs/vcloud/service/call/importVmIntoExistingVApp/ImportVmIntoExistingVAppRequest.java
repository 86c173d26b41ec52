package com.company.product.libs.vcloud.service.call.importVmIntoExistingVApp;

import lombok.AllArgsConstructor;
import lombok.Getter;

/** Imports a vCenter VM, named by its MOR, into an existing vApp; sourceMove moves it rather than copying it. */
@Getter
@AllArgsConstructor
public class ImportVmIntoExistingVAppRequest {
	private final String vcUuid;
	private final String vmName;
	private final String vmMoref;
	private final String vappUuid;
	private final String vappName;
	private final String storageProfileUuid;
	private final String description;
	private final boolean sourceMove;
}
