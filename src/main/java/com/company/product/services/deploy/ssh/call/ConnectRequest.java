/*
 * Carries the SSH connection details and the stop listener that applies while connecting; both are
 * fixed at construction.
 */
package com.company.product.services.deploy.ssh.call;

import com.company.product.services.core.progress.StopListener;
import com.company.product.services.deploy.ssh.dto.SshConnectionInfo;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class ConnectRequest {
	private final SshConnectionInfo connectionInfo;
	private final StopListener stopListener;
}
