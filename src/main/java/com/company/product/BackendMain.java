package com.company.product;

import com.company.product.services.job.jobExecution.JobExecutionService;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.util.logging.core.LoggingServiceImpl;
import com.company.product.updater.ProductUpdater;

import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ContextClosedEvent;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/** The program's start: the database updater first, then the services until the process is stopped. */
public class BackendMain {
	private static final Logger logger = LogManager.getLogger(BackendMain.class);

	public static AnnotationConfigApplicationContext start() {
		new ProductUpdater().checkAndUpdate();
		AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(BackendConfiguration.class);
		// Executions left running by a previous process are closed before the job runners take new runs.
		JobExecutionService jobExecutionService = context.getBean(JobExecutionService.class);
		jobExecutionService.cleanupOrphans();
		jobExecutionService.authorizeRuns();
		// The local tenants log into their own files while the context runs.
		LoggingServiceImpl loggingService = context.getBean(LoggingServiceImpl.class);
		Set<String> tenants = context.getBean(MultitenancyInfoService.class).getTenants().keySet();
		tenants.forEach(loggingService::startTenantLogging);
		context.addApplicationListener(new ApplicationListener<ContextClosedEvent>() {
			@Override
			public void onApplicationEvent(ContextClosedEvent event) {
				tenants.forEach(loggingService::stopTenantLogging);
			}
		});
		logger.info("Context started with {} beans", context.getBeanDefinitionCount());
		return context;
	}

	public static void main(String[] args) throws InterruptedException {
		AnnotationConfigApplicationContext context = start();
		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
			context.close();
			logger.info("Context stopped");
			// Logging has no shutdown hook of its own (log4j2.xml), so the lines of the closing beans are written before it ends.
			LogManager.shutdown();
		}));
		Thread.currentThread().join();
	}
}
