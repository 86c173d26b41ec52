/*
 * Exit code and text output of a program run inside a guest.
 */
package com.company.product.hypervisors.proxmox.job.run.action.guest.call;

import lombok.Data;

@Data
public class GuestProgramExecutionResponse {
	private Integer exitCode;
	private String output;
}
