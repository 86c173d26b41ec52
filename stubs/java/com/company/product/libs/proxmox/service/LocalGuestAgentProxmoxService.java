/*
 * Stands in for a Proxmox VE server's QEMU guest agent (exec, exec-status, file-read, file-write).
 * The "guest" is the folder <proxmox.guest.root or java.io.tmpdir/proxmox-guests>/<node>/<vmid> on this
 * machine: commands run here with that folder as working directory, relative guest paths resolve in it.
 */
package com.company.product.libs.proxmox.service;

import com.company.product.libs.proxmox.model.ExecStatus;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class LocalGuestAgentProxmoxService implements ProxmoxService, ProxmoxService.Connector {
	private static final Map<String, Process> PROCESSES = new ConcurrentHashMap<>();

	@Override
	public ProxmoxService connect(String address, int port, String username, String password) {
		// Address, port, username and password are ignored and no server is contacted, so
		// connecting never fails here. A real Proxmox VE connection logs in to the given host.
		return new LocalGuestAgentProxmoxService();
	}

	private Path guest(String nodeId, String vmId) throws IOException {
		Path root = Path.of(System.getProperty("proxmox.guest.root", System.getProperty("java.io.tmpdir") + "/proxmox-guests"));
		return Files.createDirectories(root.resolve(nodeId).resolve(vmId));
	}

	@Override
	public String vmAgentExecuteCommand(String nodeId, String vmId, String[] commands) throws IOException {
		Path guest = guest(nodeId, vmId);
		File out = File.createTempFile("guest-exec", ".out");
		File err = File.createTempFile("guest-exec", ".err");
		Process process = new ProcessBuilder(commands).directory(guest.toFile()).redirectOutput(out).redirectError(err).start();
		String pid = String.valueOf(process.pid());
		PROCESSES.put(pid + "|" + out + "|" + err, process);
		return pid;
	}

	@Override
	public ExecStatus vmAgentCheckExecutionStatus(String nodeId, String vmId, String pid) throws IOException {
		for (Map.Entry<String, Process> e : PROCESSES.entrySet()) {
			String[] key = e.getKey().split("\\|");
			if (!key[0].equals(pid)) {
				continue;
			}
			if (e.getValue().isAlive()) {
				return new ExecStatus().setExited(0);
			}
			PROCESSES.remove(e.getKey());
			ExecStatus status = new ExecStatus().setExited(1).setExitcode(e.getValue().exitValue())
					.setOutData(Files.readString(Path.of(key[1]))).setErrData(Files.readString(Path.of(key[2])));
			Files.delete(Path.of(key[1]));
			Files.delete(Path.of(key[2]));
			return status;
		}
		throw new IOException("No process with pid " + pid);
	}

	@Override
	public String vmAgentFileRead(String nodeId, String vmId, String encodedPath) throws IOException {
		return Files.readString(guest(nodeId, vmId).resolve(URLDecoder.decode(encodedPath, StandardCharsets.UTF_8)));
	}

	@Override
	public void vmAgentFileWrite(String nodeId, String vmId, String path, String base64Content) throws IOException {
		Files.write(guest(nodeId, vmId).resolve(path), Base64.getDecoder().decode(base64Content));
	}

	@Override
	public void close() {
	}
}
