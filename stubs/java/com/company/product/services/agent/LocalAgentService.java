/*
 * Stands in for the Windows and Linux agents deployed to remote hosts: install accepts only this
 * machine's own account on an address of this machine, and the "agent" runs the commands it is given
 * on this machine in a temporary agent folder.
 */
package com.company.product.services.agent;

import com.company.product.api.plugin.features.transporter.call.ExecuteCommandResponse;
import com.company.product.api.plugin.misc.Credential;
import com.company.product.services.agent.requests.AgentExecuteCommandRequest;
import com.company.product.services.core.progress.StopListener;
import com.company.product.services.deploy.smb.model.HostInfo;
import com.company.product.services.deploy.smb.services.SmbDeploymentServiceException;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.SystemUtils;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class LocalAgentService implements AgentService {
	@Bean("WindowsAgentService")
	public AgentService windowsAgentService() {
		return new LocalAgentService();
	}

	@Bean("LinuxAgentService")
	public AgentService linuxAgentService() {
		return new LocalAgentService();
	}

	@Override
	public HostInfo install(Credential credential, String agentFolder, StopListener stopListener) throws AgentServiceException {
		// Only the user name is compared with this process's account, case-insensitively; the
		// password is never checked, and the stop listener is not consulted, so an install cannot
		// be stopped.
		if (!System.getProperty("user.name").equalsIgnoreCase(credential.getUsername())) {
			throw new AgentServiceException(AgentServiceConstants.REASON.ACCESS_DENIED, "Access denied for " + credential.getUsername(), null);
		}
		try {
			for (String host : credential.getHosts()) {
				InetAddress address = InetAddress.getByName(host);
				// A host counts as this machine if it is a loopback address or belongs to one of
				// its network interfaces; the first such host is used, and when no agent folder is
				// given, each install creates a new temporary folder.
				if (address.isLoopbackAddress() || NetworkInterface.getByInetAddress(address) != null) {
					File folder = agentFolder != null ? new File(agentFolder) : Files.createTempDirectory("agent").toFile();
					return new HostInfo().setHost(host).setUsername(credential.getUsername()).setPassword(credential.getPassword())
							.setAgentFolder(folder.getAbsolutePath());
				}
			}
			throw new SmbDeploymentServiceException("None of " + credential.getHosts() + " can be reached");
		} catch (IOException | SmbDeploymentServiceException e) {
			throw new AgentServiceException(AgentServiceConstants.REASON.DEPLOYMENT_FAILED, e.getMessage(), e);
		}
	}

	@Override
	public ExecuteCommandResponse runCommand(HostInfo hostInfo, String command, StopListener stopListener) throws AgentServiceException {
		// This overload discards the command's output.
		return run(hostInfo, command, OutputStream.nullOutputStream(), stopListener);
	}

	@Override
	public ExecuteCommandResponse runCommand(AgentExecuteCommandRequest request) throws AgentServiceException {
		return run(request.getHostInfo(), request.getScriptPath(), request.getOutputStream(), request.getStopListener());
	}

	private ExecuteCommandResponse run(HostInfo hostInfo, String command, OutputStream output, StopListener stopListener) throws AgentServiceException {
		try {
			ProcessBuilder builder = SystemUtils.IS_OS_WINDOWS ? new ProcessBuilder("cmd.exe", "/c", command) : new ProcessBuilder("/bin/sh", "-c", command);
			Process process = builder.directory(new File(hostInfo.getAgentFolder())).redirectErrorStream(true).start();
			Thread pump = new Thread(() -> {
				try {
					process.getInputStream().transferTo(output);
				} catch (IOException ignored) {
				}
			});
			pump.start();
			while (!process.waitFor(1, TimeUnit.SECONDS)) {
				if (stopListener != null && stopListener.isStopped()) {
					process.destroyForcibly();
					return new ExecuteCommandResponse(null);
				}
			}
			pump.join();
			return new ExecuteCommandResponse(process.exitValue());
		} catch (IOException | InterruptedException e) {
			throw new AgentServiceException(AgentServiceConstants.REASON.COMMAND_FAILED, e.getMessage(), e);
		}
	}

	@Override
	public void cleanup(HostInfo hostInfo) {
		FileUtils.deleteQuietly(new File(hostInfo.getAgentFolder()));
	}
}
