package com.company.product;

import com.company.product.services.job.jobExecution.JobExecutionService;
import com.company.product.updater.ProductUpdater;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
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
