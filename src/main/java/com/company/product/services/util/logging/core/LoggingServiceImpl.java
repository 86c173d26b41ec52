package com.company.product.services.util.logging.core;

import com.company.product.services.multitenancy.util.logging.MtRollingFileAppender;

import java.io.File;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LoggerContext;
import org.springframework.stereotype.Service;

/**
 * Log file layout: every tenant, the master "0" included, logs into its own folder under the log
 * path (system property product.log.dir, "logs" by default).
 */
@Service
public class LoggingServiceImpl {
	public static String getLogPath() {
		return System.getProperty("product.log.dir", "logs");
	}

	public static String getTenantLogPath(String tenantIdentifier) {
		return new File(getLogPath(), tenantIdentifier).getPath();
	}

	/** The file name moved into the tenant's folder: logs/product.log gives logs/t1/product.log. */
	public static String getFileNameForTenant(String fileName, String tenantIdentifier) {
		File file = new File(fileName);
		return new File(new File(file.getParentFile(), tenantIdentifier), file.getName()).getPath();
	}

	/** Opens the tenant's own log files; until then its lines are dropped. */
	public void startTenantLogging(String tenantIdentifier) {
		appenders().forEach(appender -> appender.createTenant(tenantIdentifier));
	}

	/** Closes the tenant's log files. */
	public void stopTenantLogging(String tenantIdentifier) {
		appenders().forEach(appender -> appender.closeTenant(tenantIdentifier));
	}

	private static java.util.stream.Stream<MtRollingFileAppender> appenders() {
		LoggerContext context = (LoggerContext) LogManager.getContext(false);
		return context.getConfiguration().getAppenders().values().stream()
				.filter(MtRollingFileAppender.class::isInstance).map(MtRollingFileAppender.class::cast);
	}
}
