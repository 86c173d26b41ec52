/*
 * Runs a local command through the platform shell, cmd.exe /c on Windows and /bin/sh -c elsewhere,
 * with its combined output written to a temporary log file. It polls the process every second so
 * that a stop request can kill it. Otherwise it logs the exit code with the output and reports
 * success for exit code 0.
 */
package com.company.product.services.job.run.processing.service.script;

import com.company.product.services.core.annotations.N;
import com.company.product.services.core.progress.StopListener;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.SystemUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.stereotype.Service;

@Service
public class LocalExecutableRunService {
	private static final Logger logger = LogManager.getLogger(LocalExecutableRunService.class);

	public boolean runLocalScript(String path, @N StopListener stopListener) throws Exception {
		ProcessBuilder builder = SystemUtils.IS_OS_WINDOWS ? new ProcessBuilder("cmd.exe", "/c", path) : new ProcessBuilder("/bin/sh", "-c", path);
		File log = File.createTempFile("local-script", ".log");
		Process process = builder.redirectErrorStream(true).redirectOutput(log).start();
		try {
			// Each wait lasts at most one second, so a stop is seen within about a second. A stop
			// forcibly kills the process and returns false.
			while (!process.waitFor(1, TimeUnit.SECONDS)) {
				if (stopListener != null && stopListener.isStopped()) {
					process.destroyForcibly();
					return false;
				}
			}
			logger.info("Script {} exited with code {}: {}", path, process.exitValue(), Files.readString(log.toPath(), Charset.defaultCharset()));
			return process.exitValue() == 0;
		} finally {
			// Runs on every exit path, including a stop or an exception.
			log.delete();
		}
	}
}
