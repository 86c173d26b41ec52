/*
 * Stands in for vCenter guest operations (start a program in a VMware guest with its credential):
 * the "guest" is the folder <vmware.guest.root or java.io.tmpdir/vmware-guests>/<vm id> on this machine,
 * where the program runs with its arguments; the exit code is returned.
 */
package com.company.product.services.job.run.processing.service.scriptExecution;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.progress.StopListener;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.SystemUtils;
import org.springframework.stereotype.Component;

@Component("VmwareScriptExecution")
public class VmwareScriptExecution implements ScriptExecution {
	@Override
	public Integer startProgramInGuest(Identifiable vm, Identifiable credential, String programPath, String arguments, StopListener stopListener)
	throws Exception {
		Path guest = Files.createDirectories(Path.of(System.getProperty("vmware.guest.root", System.getProperty("java.io.tmpdir") + "/vmware-guests"),
				String.valueOf(vm.getId())));
		String command = (programPath + " " + arguments).trim();
		ProcessBuilder builder = SystemUtils.IS_OS_WINDOWS ? new ProcessBuilder("cmd.exe", "/c", command) : new ProcessBuilder("/bin/sh", "-c", command);
		Process process = builder.directory(guest.toFile()).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		while (!process.waitFor(1, TimeUnit.SECONDS)) {
			if (stopListener != null && stopListener.isStopped()) {
				process.destroyForcibly();
				return null;
			}
		}
		return process.exitValue();
	}
}
