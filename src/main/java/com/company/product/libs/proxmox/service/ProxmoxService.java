/*
 * Operations on a Proxmox VE node that run commands and read or write files inside a VM through
 * its guest agent. Sessions are opened by the static connect, which delegates to the first
 * Connector that ServiceLoader finds. Implementations close without checked exceptions.
 */
package com.company.product.libs.proxmox.service;

import com.company.product.libs.proxmox.model.ExecStatus;

import java.io.IOException;
import java.util.ServiceLoader;

public interface ProxmoxService extends AutoCloseable {
	String vmAgentExecuteCommand(String nodeId, String vmId, String[] commands) throws IOException;

	ExecStatus vmAgentCheckExecutionStatus(String nodeId, String vmId, String pid) throws IOException;

	String vmAgentFileRead(String nodeId, String vmId, String encodedPath) throws IOException;

	void vmAgentFileWrite(String nodeId, String vmId, String path, String base64Content) throws IOException;

	/**
	 * Overridden without a throws clause, so try-with-resources needs no catch for closing.
	 */
	@Override
	void close();

	interface Connector {
		ProxmoxService connect(String address, int port, String username, String password) throws IOException;
	}

	/**
	 * Without a registered Connector an IOException is thrown instead of returning null.
	 */
	static ProxmoxService connect(String address, int port, String username, String password) throws IOException {
		return ServiceLoader.load(Connector.class).findFirst().orElseThrow(() -> new IOException("No Proxmox VE connector available"))
				.connect(address, port, username, password);
	}
}
