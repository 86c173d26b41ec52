/*
 * Shared constants: a 10000 progress scale, hypervisor types, job messages, credential types and
 * antivirus scan depths.
 */
package com.company.product.constants;

public class CommonConstants {
	public static final int PROGRESS_10000 = 10000;

	public enum HvType {
		VMWARE,
		HYPERV,
		NUTANIX,
		PROXMOX,
		VCLOUD,
		EC2,
		OFFICE365,
		PHYSICAL
	}

	public enum JOB_MESSAGE {
		STOP,
		PAUSE,
		RESUME
	}

	public enum CREDENTIAL_TYPE {
		PASSWORD,
		PRIVATE_KEY
	}

	public enum ANTIVIRUS_SCAN_TYPE {
		QUICK,
		DEEP
	}
}
