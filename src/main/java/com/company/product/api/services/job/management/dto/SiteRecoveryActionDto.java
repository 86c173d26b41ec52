/*
 * One step of a site-recovery plan: its TYPE and a details object for that kind of step. The DTO
 * keeps one nullable field per details kind: failback, failover, start/stop VM, run/stop job and
 * attach/detach repository.
 */
package com.company.product.api.services.job.management.dto;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

@Data
public class SiteRecoveryActionDto {

	public enum TYPE {
		VMWARE_FAILBACK, HYPERV_FAILBACK, AWS_FAILBACK, PROXMOX_FAILBACK,
		VMWARE_FAILOVER, HYPERV_FAILOVER, AWS_FAILOVER, PROXMOX_FAILOVER,
		VMWARE_START_VM, VMWARE_STOP_VM, HYPERV_START_VM, HYPERV_STOP_VM, AWS_START_INSTANCE, AWS_STOP_INSTANCE,
		PROXMOX_START_VM, PROXMOX_STOP_VM, RUN_JOB, STOP_JOB, ATTACH_REPOSITORY, DETACH_REPOSITORY, RUN_SCRIPT
	}

	/**
	 * Generic over the container and object DTOs, so failback, failover and start/stop VM actions
	 * share one shape. Both lists start empty rather than null.
	 */
	@Data
	public static class Details<C, O> {
		private List<C> containers = new ArrayList<>();
		private List<O> objects = new ArrayList<>();
	}

	@Data
	public static class AttachDetachRepoDetails {
		private String repositoryVid;
	}

	private TYPE type;
	private Details<SiteRecoveryFailbackActionDetailsContainerDto, SiteRecoveryFailbackActionDetailsObjectDto> siteRecoveryFailbackActionDetails;
	private Details<SiteRecoveryFailoverActionDetailsContainerDto, SiteRecoveryFailoverActionDetailsObjectDto> siteRecoveryFailoverActionDetails;
	private Details<SiteRecoveryStartStopVmActionDetailsContainerDto, SiteRecoveryStartStopVmActionDetailsObjectDto> siteRecoveryStartStopVmActionDetails;
	private SiteRecoveryRunStopJobActionDetailsDto siteRecoveryRunStopJobActionDetails;
	private AttachDetachRepoDetails siteRecoveryAttachDetachRepoActionDetails;
}
