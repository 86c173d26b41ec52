/*
 * Plain holder with chained setters for where and how a script runs: target kind, target vid or
 * host, SSH port, a credential vid or username and password, and the script path.
 */
package com.company.product.services.job.management.core.model;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class SiteRecoveryRunScriptActionDetails {
	private TARGET_TYPE targetType;
	private String targetVid;
	private String targetIpHostname;
	private Integer sshPort;
	private String credentialVid;
	private String username;
	private String password;
	private String scriptPath;

	public enum TARGET_TYPE {
		THIS_SERVER,
		REMOTE_LINUX_SERVER,
		REMOTE_WINDOWS_SERVER,
		VMWARE_VM,
		PROXMOX_VM,
		HYPERV_VM,
		EC2_INSTANCE,
		NUTANIX_VM
	}
}
