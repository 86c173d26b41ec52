/*
 * The exit code and output text of one remote command.
 */
package com.company.product.services.deploy.ssh.call;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class ExecuteResponse {
	private final Integer exitCode;
	private final String output;
}
