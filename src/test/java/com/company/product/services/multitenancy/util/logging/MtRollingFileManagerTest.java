package com.company.product.services.multitenancy.util.logging;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.util.logging.core.LoggingServiceImpl;

import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.LoggerContext;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MtRollingFileManagerTest {
	@TempDir
	static Path logDir;

	private static void logAs(String tenant, Logger logger, String line, int times) {
		new RunAsClosure() {
			@Override
			public <T> T execute() {
				for (int i = 0; i < times; i++) {
					logger.info(line);
				}
				return null;
			}
		}.runAsSystemNoException(tenant);
	}

	@Test
	void eachTenantLogsToItsOwnRollingFile() throws Exception {
		System.setProperty("product.log.dir", logDir.toString());
		System.setProperty("product.log.size", "1 MB");
		// Other tests of the same run may have configured logging already: read the configuration again with these properties.
		((LoggerContext) LogManager.getContext(false)).reconfigure();
		Logger logger = LogManager.getLogger("Main");
		LoggingServiceImpl loggingService = new LoggingServiceImpl();
		loggingService.startTenantLogging("t1");

		logger.info("master line");
		logAs("t1", logger, "tenant line", 1);
		logAs("t2", logger, "dropped line", 1);

		String master = Files.readString(logDir.resolve("0/product.log"));
		String tenant = Files.readString(logDir.resolve("t1/product.log"));
		assertTrue(master.contains("master line") && !master.contains("tenant line"));
		assertTrue(tenant.contains("tenant line") && !tenant.contains("master line"));
		assertFalse(Files.exists(logDir.resolve("t2/product.log")));

		logAs("t1", logger, "x".repeat(200), 6000);
		Path rolled = logDir.resolve("t1/product.1.log.gz");
		for (int i = 0; i < 100 && !Files.exists(rolled); i++) {
			Thread.sleep(100);
		}
		assertTrue(Files.exists(rolled));
		assertFalse(Files.exists(logDir.resolve("0/product.1.log.gz")));

		loggingService.stopTenantLogging("t1");
		long size = Files.size(logDir.resolve("t1/product.log"));
		logAs("t1", logger, "after close", 1);
		assertEquals(size, Files.size(logDir.resolve("t1/product.log")));
	}
}
