/*
 * Runs commands and moves files inside Proxmox guests through the guest agent. Each public method
 * reattaches the VM and its host, opens a ProxmoxService for that VM, and starts a command or file
 * transfer addressed by the host's API node id and the VM id. Command methods then poll the agent
 * through waitForCommandStatus until the process exits, the time budget runs out or the stop
 * listener fires. runProgramInGuest adds cleanup: when a Windows run does not exit, a PowerShell
 * command kills every process whose command line carries the given marker.
 */
package com.company.product.hypervisors.proxmox.job.run.action.guest;

import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxHost;
import com.company.product.hypervisors.proxmox.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.proxmox.job.run.action.guest.call.GuestProgramExecutionResponse;
import com.company.product.hypervisors.proxmox.util.ProxmoxUtils;
import com.company.product.libs.proxmox.model.ExecStatus;
import com.company.product.libs.proxmox.service.ProxmoxService;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.progress.StopListener;
import com.company.product.services.util.logging.Alerter;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component("ProxmoxGuestOperationService")
public class GuestOperationService {
	/**
	 * Reattaches VM and host entities so their lazily loaded relations can be read inside the
	 * read-only transaction.
	 */
	@Autowired
	private GenericResolver gr;

	@Autowired
	@Qualifier("AlerterJobs")
	protected Alerter alerter;

	/**
	 * cmd.exe with /c is used because mkdir and rmdir are cmd built-ins, not standalone programs.
	 */
	private static final String WINDOWS_COMMAND_PROMPT = "cmd.exe";
	private static final String WINDOWS_COMMAND_PROMPT_ARG1 = "/c";
	private static final String WINDOWS_COMMAND_CREATE_FOLDER = "mkdir";
	private static final String WINDOWS_COMMAND_DELETE_FOLDER = "rmdir";
	private static final String WINDOWS_COMMAND_DELETE_FOLDER_ARG1 = "/s";
	private static final String WINDOWS_COMMAND_DELETE_FOLDER_ARG2 = "/q";
	
	private static final String LINUX_COMMAND_CREATE_FOLDER = "/bin/mkdir";
	/**
	 * -p creates missing parent folders and does not fail when the folder already exists.
	 */
	private static final String LINUX_COMMAND_CREATE_FOLDER_ARG1 = "-p";
	private static final String LINUX_COMMAND_DELETE_FOLDER = "/bin/rm";
	private static final String LINUX_COMMAND_DELETE_FOLDER_ARG1 = "-rf";

	private static final String WINDOWS_POWERSHELL = "powershell.exe";

	/**
	 * The marker is matched as this variable name, "=", then the marker value, anywhere in a guest
	 * process command line.
	 */
	public static final String RUN_MARKER_VARIABLE = "NAKIVO_RUN_SCRIPT";

	/**
	 * Budget for the kill command: at 5-second polls this allows about six status checks.
	 */
	private static final int END_RUN_TIMEOUT_MILLIS = 30 * 1000;

	@Transactional(readOnly = true)
	public Integer startProgramInGuest(Identifiable vm, Identifiable credential, String programPath, String arguments, @N StopListener stopListener)
	throws Exception {
		// The credential is not passed on; the guest agent needs only the node and VM ids.
		vm = gr.reattach(vm);
		return startProgramInGuestInner((VirtualMachine)vm, programPath, arguments, stopListener);
	}

	@Transactional(readOnly = true)
	public Integer startProgramInGuest(Identifiable vm, Identifiable credential, String[] commands, @N StopListener stopListener) throws Exception {
		VirtualMachine virtualMachine = gr.reattach((VirtualMachine) vm);
		ProxmoxHost proxmoxHost = gr.reattach(virtualMachine.getHost());

		try (ProxmoxService service = ProxmoxUtils.createProxmoxService(gr, virtualMachine)) {
			String pid = service.vmAgentExecuteCommand(proxmoxHost.getApiHostId(), virtualMachine.getVmId().toString(), commands);

			return waitForCommandCompleted(service, proxmoxHost.getApiHostId(), virtualMachine.getVmId().toString(), pid, stopListener);
		}
	}

	@Transactional(readOnly = true)
	public Integer runProgramInGuest(Identifiable vm, String[] commands, @N String marker, @N StopListener stopListener)
	throws Exception {
		VirtualMachine virtualMachine = gr.reattach((VirtualMachine) vm);
		ProxmoxHost proxmoxHost = gr.reattach(virtualMachine.getHost());
		String nodeId = proxmoxHost.getApiHostId();
		String vmId = virtualMachine.getVmId().toString();

		try (ProxmoxService service = ProxmoxUtils.createProxmoxService(gr, virtualMachine)) {
			String pid = service.vmAgentExecuteCommand(nodeId, vmId, commands);

			boolean exited = false;
			try {
				// Four hours, 14,400,000 ms, still fits in an int; the wait converts it to
				// nanoseconds as a long.
				ExecStatus status = waitForCommandStatus(service, nodeId, vmId, pid, stopListener, 4 * 60 * 60 * 1000);
				// exited is set before the return so the finally block sees it; a timeout, a stop
				// or an exception from the wait leaves it false.
				exited = (status != null) && (status.getExited() == 1);
				return exited ? Integer.valueOf(status.getExitcode()) : null;
			} finally {
				// Only an unfinished Windows run with a started pid gets cleanup; without a marker
				// there is no way to find its processes, so only a warning is logged.
				if (!exited && (pid != null) && virtualMachine.isWindowsPlatform()) {
					if (marker != null) {
						endMarkedRun(service, nodeId, vmId, virtualMachine.getName(), marker);
					} else {
						alerter.l7warn("proxmox.guest.run.not.ended", new Object[] {virtualMachine.getName()});
					}
				}
			}
		}
	}

	/**
	 * Failures here are logged, never thrown, so they cannot replace the result or exception of
	 * runProgramInGuest.
	 */
	private void endMarkedRun(ProxmoxService service, String nodeId, String vmId, String vmName, String marker) {
		try {
			String pid = service.vmAgentExecuteCommand(nodeId, vmId, buildEndRunCommand(marker));

			ExecStatus status = waitForCommandStatus(service, nodeId, vmId, pid, null, END_RUN_TIMEOUT_MILLIS);
			// Success needs an exited status with code 0; code 1 means some target survived, and
			// code 2 means the process list could not be read.
			if ((status != null) && (status.getExited() == 1) && (status.getExitcode() == 0)) {
				alerter.l7info("proxmox.guest.run.ended", new Object[] {marker, vmName});
			} else {
				// The warning states whether the wait timed out with no status or the script
				// exited with a non-zero code.
				String state = status == null ? "no status" : "exited=" + status.getExited() + ", exit code=" + status.getExitcode();
				alerter.l7warn("proxmox.guest.run.end.failed", new Object[] {marker, vmName, state});
			}
		} catch (Exception e) {
			alerter.l7warn("proxmox.guest.run.end.failed", new Object[] {marker, vmName, e.getMessage()});
		}
	}

	/**
	 * The script excludes its own PID, then walks the process tree breadth-first from each marked
	 * process, adding only children created no earlier than their parent so a reused parent PID
	 * does not pull in unrelated processes.
	 */
	static String[] buildEndRunCommand(String marker) {
		String script = "$m = '*" + RUN_MARKER_VARIABLE + "=" + marker + "*'; "
				+ "try { $all = @(Get-WmiObject Win32_Process -ErrorAction Stop) } catch { exit 2 }; "
				+ "$queue = New-Object System.Collections.Queue; "
				+ "$all | Where-Object { $_.ProcessId -ne $PID -and $_.CommandLine -like $m } "
				+ "| ForEach-Object { $queue.Enqueue($_) }; "
				+ "$targets = New-Object System.Collections.ArrayList; "
				+ "while ($queue.Count -gt 0) { $p = $queue.Dequeue(); [void]$targets.Add($p); "
				+ "$all | Where-Object { $_.ParentProcessId -eq $p.ProcessId -and $_.CreationDate -ge $p.CreationDate } "
				+ "| ForEach-Object { $queue.Enqueue($_) } }; "
				+ "$targets.Reverse(); "
				+ "$failed = 0; "
				+ "foreach ($t in $targets) { $h = $null; try { $h = Get-Process -Id $t.ProcessId -ErrorAction Stop; "
				+ "$null = $h.Handle; "
				+ "$want = [Management.ManagementDateTimeConverter]::ToDateTime($t.CreationDate).ToUniversalTime().Ticks; "
				+ "$have = $h.StartTime.ToUniversalTime().Ticks; "
				+ "if (($want - ($want % 10)) -eq ($have - ($have % 10))) { $h.Kill() } } catch { "
				+ "if ($null -ne $h -and -not $h.HasExited) { $failed++ } } }; "
				+ "if ($failed -gt 0) { exit 1 }; exit 0";

		// -NoProfile and -NonInteractive keep user profile scripts and prompts from changing or
		// blocking the run.
		return new String[] {WINDOWS_POWERSHELL, "-NoProfile", "-NonInteractive", "-Command", script};
	}
	
	@Transactional(readOnly = true)
	public GuestProgramExecutionResponse startProgramInGuestAndGetOutput(Identifiable vm, Identifiable credential, String[] commands,
			@N StopListener stopListener) throws Exception {
		VirtualMachine virtualMachine = gr.reattach((VirtualMachine) vm);
		ProxmoxHost proxmoxHost = gr.reattach(virtualMachine.getHost());
		
		try (ProxmoxService service = ProxmoxUtils.createProxmoxService(gr, virtualMachine)) {
			String nodeId = proxmoxHost.getApiHostId();
			String vmId = virtualMachine.getVmId().toString();
			String pid = service.vmAgentExecuteCommand(nodeId, vmId, commands);
			
			GuestProgramExecutionResponse response = new GuestProgramExecutionResponse();

			// When the agent returns no pid, the response keeps its defaults, with no exit code
			// and no output.
			if (pid == null) {
				return response;
			}
			
			ExecStatus finalStatus = waitForCommandStatus(service, nodeId, vmId, pid, stopListener);
			
			if (finalStatus != null) {
				// An exit code is set only for an exited process; after a timeout or stop the
				// output captured so far is still returned.
				if (finalStatus.getExited() == 1) {
					response.setExitCode(finalStatus.getExitcode());
				}
				
				StringBuilder output = new StringBuilder();
				
				if (finalStatus.getOutData() != null) {
					output.append(finalStatus.getOutData());
				}
				
				// Stderr is appended after stdout, with a line separator only when both are
				// present; for example "ok" and "warn" give "ok", newline, "warn".
				if ((finalStatus.getErrData() != null) && (!finalStatus.getErrData().isEmpty())) {
					if (output.length() > 0) {
						output.append(System.lineSeparator());
					}
					
					output.append(finalStatus.getErrData());
				}
				
				response.setOutput(output.toString());
			}
			
			return response;
		}
	}
	
	private Integer startProgramInGuestInner(VirtualMachine vm, String programPath, String arguments, @N StopListener stopListener)
	throws Exception {
		Integer exitCode = null;
		ProxmoxHost proxmoxHost = gr.reattach(vm.getHost());
		
		try (ProxmoxService service = ProxmoxUtils.createProxmoxService(gr, vm)) {
			// The arguments follow programPath as separate elements, split at white space.
			String[] commands = ArrayUtils.addAll(new String[] {programPath}, StringUtils.split(arguments));

			String pid  = service.vmAgentExecuteCommand(proxmoxHost.getApiHostId(), vm.getVmId().toString(), commands);
			exitCode = waitForCommandCompleted(service, proxmoxHost.getApiHostId(), vm.getVmId().toString(), pid, stopListener);
		}

		return exitCode;
	}

	@Transactional(readOnly = true)
	public void uploadFile(Identifiable vm, Identifiable credential, InputStream stream, String pathInGuest) throws Exception {

		VirtualMachine virtualMachine = gr.reattach((VirtualMachine) vm);
		ProxmoxHost proxmoxHost = gr.reattach(virtualMachine.getHost());

		try (ProxmoxService service = ProxmoxUtils.createProxmoxService(gr, virtualMachine)) {
				// The stream's bytes are read fully, then Base64-encoded for the agent's file write,
				// so binary files arrive unchanged.
				byte[] encodedBytes = Base64.encodeBase64(IOUtils.toByteArray(stream));

				String encodedContent = new String(encodedBytes, StandardCharsets.UTF_8);

				service.vmAgentFileWrite(proxmoxHost.getApiHostId(), virtualMachine.getVmId().toString(), pathInGuest, encodedContent);
		}
	}

	@Transactional(readOnly = true)
	public String downloadFile(Identifiable vm, Identifiable credential, String pathInGuest) throws Exception {
		vm = gr.reattach(vm);
		return downloadFileInner((VirtualMachine)vm, pathInGuest);
	}

	private String downloadFileInner(VirtualMachine vm, String pathInGuest) throws Exception {
		ProxmoxHost proxmoxHost = gr.reattach(vm.getHost());
		String content = null;
		
		try (ProxmoxService service = ProxmoxUtils.createProxmoxService(gr, vm)) {
				// The guest path is URL-encoded before the read request; for example a space
				// becomes "+".
				content = service.vmAgentFileRead(proxmoxHost.getApiHostId(), vm.getVmId().toString(), URLEncoder.encode(pathInGuest, StandardCharsets.UTF_8.name()));
		}
		
		return content;
	}

	@Transactional(readOnly = true)
	public int downloadFileToOutputStream(Identifiable vm, Identifiable credential, String pathInGuest, OutputStream stream) throws Exception {
		vm = gr.reattach(vm);
		return downloadFileToOutputStreamInner((VirtualMachine)vm, pathInGuest, stream);
	}

	private int downloadFileToOutputStreamInner(VirtualMachine vm, String pathInGuest, OutputStream outputStream)
	throws Exception {
		int fileLength = 0;
		ProxmoxHost proxmoxHost = gr.reattach(vm.getHost());
		
		try (ProxmoxService service = ProxmoxUtils.createProxmoxService(gr, vm)) {
				String content = service.vmAgentFileRead(proxmoxHost.getApiHostId(), vm.getVmId().toString(),
						URLEncoder.encode(pathInGuest, StandardCharsets.UTF_8.name()));

				if (content != null) {
					InputStream stream = IOUtils.toInputStream(content, StandardCharsets.UTF_8);

					// The returned length counts bytes of the UTF-8 re-encoding of the content;
					// IOUtils.copy returns -1 above Integer.MAX_VALUE bytes.
					fileLength = IOUtils.copy(stream, outputStream);
					
					stream.close();
				}
		}

		return fileLength;
	}

	@Transactional(readOnly = true)
	public void deleteFolder(Identifiable vm, Identifiable credential, String pathInGuest) throws Exception {
		VirtualMachine virtualMachine = gr.reattach((VirtualMachine) vm);
		ProxmoxHost proxmoxHost = gr.reattach(virtualMachine.getHost());
		
		try (ProxmoxService service = ProxmoxUtils.createProxmoxService(gr, virtualMachine)) {
			String[] commands = virtualMachine.isWindowsPlatform() ?
								new String[]{WINDOWS_COMMAND_PROMPT, WINDOWS_COMMAND_PROMPT_ARG1, WINDOWS_COMMAND_DELETE_FOLDER, WINDOWS_COMMAND_DELETE_FOLDER_ARG1, WINDOWS_COMMAND_DELETE_FOLDER_ARG2, pathInGuest}
								:
								new String[] {LINUX_COMMAND_DELETE_FOLDER, LINUX_COMMAND_DELETE_FOLDER_ARG1, pathInGuest};

			String pid = service.vmAgentExecuteCommand(proxmoxHost.getApiHostId(), virtualMachine.getVmId().toString(), commands);

			// The exit code is ignored and no stop listener is passed, so the call waits up to
			// four hours and reports no failure of the delete.
			waitForCommandCompleted(service, proxmoxHost.getApiHostId(), virtualMachine.getVmId().toString(), pid, null);
		}
	}

	@Transactional(readOnly = true)
	public void createFolder(Identifiable vm, Identifiable credential, String pathInGuest) throws Exception {
		VirtualMachine virtualMachine = gr.reattach((VirtualMachine) vm);
		ProxmoxHost proxmoxHost = gr.reattach(virtualMachine.getHost());
		
		try (ProxmoxService service = ProxmoxUtils.createProxmoxService(gr, virtualMachine)) {
			String[] commands =
				virtualMachine.isWindowsPlatform() ?
				new String[]{WINDOWS_COMMAND_PROMPT, WINDOWS_COMMAND_PROMPT_ARG1, WINDOWS_COMMAND_CREATE_FOLDER, pathInGuest}
				:
				new String[] {LINUX_COMMAND_CREATE_FOLDER, LINUX_COMMAND_CREATE_FOLDER_ARG1, pathInGuest};

			String pid = service.vmAgentExecuteCommand(proxmoxHost.getApiHostId(), virtualMachine.getVmId().toString(), commands);

			// As with delete, the result is not checked; -p on Linux lets an existing folder
			// succeed.
			waitForCommandCompleted(service, proxmoxHost.getApiHostId(), virtualMachine.getVmId().toString(), pid, null);
		}
	}


	@Transactional(readOnly = true)
	public void downloadFile(Identifiable vm, Identifiable credential, String pathInGuest, OutputStream stream) throws Exception {
		vm = gr.reattach(vm);
		downloadFileInner((VirtualMachine)vm, pathInGuest, stream);
	}

	private void downloadFileInner(VirtualMachine vm, String pathInGuest, OutputStream outputStream) throws Exception {
		ProxmoxHost proxmoxHost = gr.reattach(vm.getHost());
		
		try (ProxmoxService service = ProxmoxUtils.createProxmoxService(gr, vm)) {
				String content = service.vmAgentFileRead(proxmoxHost.getApiHostId(), vm.getVmId().toString(),
						URLEncoder.encode(pathInGuest, StandardCharsets.UTF_8.name()));

				if (content != null) {
					InputStream stream = IOUtils.toInputStream(content, StandardCharsets.UTF_8);
					IOUtils.copy(stream, outputStream);
					stream.close();
				}
		}
	}
	
	private Integer waitForCommandCompleted(ProxmoxService service, String nodeId, String vmId, String pid,
			StopListener stopListener) throws Exception {
		// Gives null rather than an exit code when the pid is missing, the wait stops, or the
		// process did not exit.
		ExecStatus finalStatus = waitForCommandStatus(service, nodeId, vmId, pid, stopListener);

		return (finalStatus != null) && (finalStatus.getExited() == 1) ? Integer.valueOf(finalStatus.getExitcode()) : null;
	}

	private ExecStatus waitForCommandStatus(ProxmoxService service, String nodeId, String vmId, String pid,
			StopListener stopListener) throws Exception {
		return waitForCommandStatus(service, nodeId, vmId, pid, stopListener, 4 * 60 * 60 * 1000);
	}

	private ExecStatus waitForCommandStatus(ProxmoxService service, String nodeId, String vmId, String pid,
			StopListener stopListener, int budgetMillis) throws Exception {
		// A null pid means the command never started, so there is nothing to poll.
		if (pid == null) {
			return null;
		}

		ExecStatus execStatus = null;
		// budgetMillis is widened to long first; 14,400,000 ms times 1,000,000 would overflow an
		// int.
		long deadline = System.nanoTime() + ((long) budgetMillis * 1000000L);

		do {
			// Sleep never overshoots the deadline: with 3,200 ms left it sleeps 3,200 ms,
			// otherwise 5,000 ms.
			long leftMillis = Math.max(0, (deadline - System.nanoTime()) / 1000000L);
			
			Thread.sleep(Math.min(5 * 1000, leftMillis));
			
			// Stops when under 1 ms remains or the listener is stopped, returning the last polled
			// status, which is null if no poll happened yet.
			if (((deadline - System.nanoTime()) < 1000000L) || (stopListener != null && stopListener.isStopped())) {
				break;
			}
			
			// Polling continues until the agent reports exited as 1; a status is fetched only
			// after each sleep, so even a fast command takes at least one sleep.
			execStatus = service.vmAgentCheckExecutionStatus(nodeId, vmId, pid);
			
		} while (execStatus.getExited() != 1);

		return execStatus;
	}
}
