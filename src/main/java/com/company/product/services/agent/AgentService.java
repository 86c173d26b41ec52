/*
 * Installs an agent on a host with a credential, then runs commands and cleans up using the
 * HostInfo that install returns; failures raise AgentServiceException with a reason.
 */
package com.company.product.services.agent;

import com.company.product.api.plugin.features.transporter.call.ExecuteCommandResponse;
import com.company.product.api.plugin.misc.Credential;
import com.company.product.services.agent.requests.AgentExecuteCommandRequest;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.progress.StopListener;
import com.company.product.services.deploy.smb.model.HostInfo;

public interface AgentService {
	HostInfo install(Credential credential, @N String agentFolder, @N StopListener stopListener) throws AgentServiceException;

	ExecuteCommandResponse runCommand(HostInfo hostInfo, String command, @N StopListener stopListener) throws AgentServiceException;

	/**
	 * Takes host, script path, output stream, timeout and stop listener together in one chained
	 * request object.
	 */
	ExecuteCommandResponse runCommand(AgentExecuteCommandRequest request) throws AgentServiceException;

	void cleanup(HostInfo hostInfo);
}
