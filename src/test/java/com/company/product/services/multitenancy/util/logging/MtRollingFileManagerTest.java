/*
 * Checks per-tenant logging through MtRollingFileAppender. asTenant runs a write as the system
 * user of a tenant, repeated a given number of times. logAs writes through a Log4j logger, and
 * appendAs hands events straight to an appender. The first test uses the logging of the started
 * program under TestContext.logDir, where lines without a tenant land in the "0" folder. The
 * second builds a buffered appender in a temporary directory and drives it directly.
 */
package com.company.product.services.multitenancy.util.logging;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.company.product.TestContext;
import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.util.logging.core.LoggingServiceImpl;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.rolling.CompositeTriggeringPolicy;
import org.apache.logging.log4j.core.appender.rolling.SizeBasedTriggeringPolicy;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.impl.Log4jLogEvent;
import org.apache.logging.log4j.message.SimpleMessage;
import org.junit.jupiter.api.Test;

class MtRollingFileManagerTest {
	private static void asTenant(String tenant, int times, Runnable write) {
		new RunAsClosure() {
			@Override
			public <T> T execute() {
				// All repetitions run inside one run-as call, so the tenant context is entered
				// once per call rather than once per line.
				for (int i = 0; i < times; i++) {
					write.run();
				}
				// execute must return a value; nothing reads it.
				return null;
			}
		}.runAsSystemNoException(tenant);
	}

	private static void logAs(String tenant, Logger logger, String line, int times) {
		asTenant(tenant, times, () -> logger.info(line));
	}

	private static void appendAs(String tenant, MtRollingFileAppender appender, String line, int times) {
		asTenant(tenant, times, () -> appender.append(Log4jLogEvent.newBuilder().setMessage(new SimpleMessage(line)).build()));
	}

	@Test
	void eachTenantOfTheStartedProgramLogsToItsOwnRollingFile() throws Exception {
		Path logDir = TestContext.logDir();
		Logger logger = LogManager.getLogger("Main");

		logger.info("master line");
		logAs("t1", logger, "first tenant line", 1);
		logAs("t2", logger, "second tenant line", 1);
		// t3 must get no file, while t1 and t2 each get their own product.log holding only their
		// own line.
		logAs("t3", logger, "dropped line", 1);

		String master = Files.readString(logDir.resolve("0/product.log"));
		String first = Files.readString(logDir.resolve("t1/product.log"));
		String second = Files.readString(logDir.resolve("t2/product.log"));
		assertTrue(master.contains("master line") && !master.contains("tenant line"));
		assertTrue(first.contains("first tenant line") && !first.contains("master line") && !first.contains("second tenant line"));
		assertTrue(second.contains("second tenant line") && !second.contains("first tenant line"));
		assertFalse(Files.exists(logDir.resolve("t3/product.log")));

		// 6000 lines of 200 characters, about 1.2 million characters, are written so that t1's
		// file rolls to product.1.log.gz.
		logAs("t1", logger, "x".repeat(200), 6000);
		Path rolled = logDir.resolve("t1/product.1.log.gz");
		// The compressed file can appear after logging returns, so the test polls up to 100 times
		// at 100 ms, about 10 seconds.
		for (int i = 0; i < 100 && !Files.exists(rolled); i++) {
			Thread.sleep(100);
		}
		assertTrue(Files.exists(rolled));
		// t2 wrote a single line, so only t1 rolls.
		assertFalse(Files.exists(logDir.resolve("t2/product.1.log.gz")));

		TestContext.bean(LoggingServiceImpl.class).stopTenantLogging("t1");
		// After stopTenantLogging, a further t1 line must leave the file size unchanged.
		long size = Files.size(logDir.resolve("t1/product.log"));
		logAs("t1", logger, "after close", 1);
		assertEquals(size, Files.size(logDir.resolve("t1/product.log")));
	}

	@Test
	void bufferedLinesReachTheFilesWhenATenantOrTheAppenderClosesAndASizeBelowOneMegabyteIsKept() throws Exception {
		Path dir = Files.createTempDirectory("mt-buffered");
		Configuration configuration = ((LoggerContext) LogManager.getContext(false)).getConfiguration();
		// The appender gets an 8192 buffer size and a single size policy of 100 KB, a limit below
		// one megabyte that the test expects to be kept.
		MtRollingFileAppender appender = MtRollingFileAppender.createAppender("Buffered", dir + "/b.log", dir + "/b.%i.log", false, 8192, null,
				CompositeTriggeringPolicy.createPolicy(SizeBasedTriggeringPolicy.createPolicy("100 KB")), null, null, configuration);
		appender.createTenant("t1");
		appender.createTenant("t2");

		// 300 lines of 100 characters, about 30 KB, stay under 100 KB, so no b.1.log exists yet.
		appendAs("t1", appender, "x".repeat(100), 300);
		assertFalse(Files.exists(dir.resolve("t1/b.1.log")));
		// 1000 more lines bring the total to about 130 KB, past 100 KB, so the file rolls.
		appendAs("t1", appender, "x".repeat(100), 1000);
		assertTrue(Files.exists(dir.resolve("t1/b.1.log")));

		appendAs("t1", appender, "t1 last line", 1);
		appendAs("t2", appender, "t2 last line", 1);
		// closeTenant alone must flush t1's buffered last line, while t2's line is checked only
		// after stop closes the whole appender.
		appender.closeTenant("t1");
		assertTrue(Files.readString(dir.resolve("t1/b.log")).contains("t1 last line"));
		appender.stop(1, TimeUnit.SECONDS);
		assertTrue(Files.readString(dir.resolve("t2/b.log")).contains("t2 last line"));
	}
}
