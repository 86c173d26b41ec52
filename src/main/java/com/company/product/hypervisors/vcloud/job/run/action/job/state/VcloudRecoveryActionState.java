package com.company.product.hypervisors.vcloud.job.run.action.job.state;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import lombok.Getter;

/** Shared by the actions of a vCloud recovery run: the vCenter MOR of each recovered VM, by source vid. */
@Getter
public class VcloudRecoveryActionState {
	private final Map<String, String> targetIdentifierMap = new ConcurrentHashMap<>();
}
