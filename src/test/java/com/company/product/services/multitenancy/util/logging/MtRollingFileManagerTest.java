package com.company.product.services.multitenancy.util.logging;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.company.product.TestContext;
import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.util.logging.core.LoggingServiceImpl;

import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.junit.jupiter.api.Test;

class MtRollingFileManagerTest {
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
	void eachTenantOfTheStartedProgramLogsToItsOwnRollingFile() throws Exception {
		Path logDir = TestContext.logDir();
		Logger logger = LogManager.getLogger("Main");

		logger.info("master line");
		logAs("t1", logger, "first tenant line", 1);
		logAs("t2", logger, "second tenant line", 1);
		logAs("t3", logger, "dropped line", 1);

		String master = Files.readString(logDir.resolve("0/product.log"));
		String first = Files.readString(logDir.resolve("t1/product.log"));
		String second = Files.readString(logDir.resolve("t2/product.log"));
		assertTrue(master.contains("master line") && !master.contains("tenant line"));
		assertTrue(first.contains("first tenant line") && !first.contains("master line") && !first.contains("second tenant line"));
		assertTrue(second.contains("second tenant line") && !second.contains("first tenant line"));
		assertFalse(Files.exists(logDir.resolve("t3/product.log")));

		logAs("t1", logger, "x".repeat(200), 6000);
		Path rolled = logDir.resolve("t1/product.1.log.gz");
		for (int i = 0; i < 100 && !Files.exists(rolled); i++) {
			Thread.sleep(100);
		}
		assertTrue(Files.exists(rolled));
		assertFalse(Files.exists(logDir.resolve("t2/product.1.log.gz")));

		TestContext.bean(LoggingServiceImpl.class).stopTenantLogging("t1");
		long size = Files.size(logDir.resolve("t1/product.log"));
		logAs("t1", logger, "after close", 1);
		assertEquals(size, Files.size(logDir.resolve("t1/product.log")));
	}
}
