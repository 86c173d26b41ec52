/*
 * Status of a program started through the guest agent: exit flag, exit code and captured output.
 */
package com.company.product.libs.proxmox.model;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class ExecStatus {
	private int exited;
	private int exitcode;
	private String outData;
	private String errData;
}
