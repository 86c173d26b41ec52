package com.company.product;

import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.job.jobExecution.JobExecutionService;
import com.company.product.services.job.jobExecution.call.QueueJobRunRequest;
import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.run.jobRunner.thread.tasks.JobRunTask;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LoggerContext;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * The program as BackendMain starts it, once for all tests: over PostgreSQL when BACKEND_PG_URL is set (its public schema is
 * emptied first), otherwise over a new H2 file in a temporary folder; with the local tenants t1 and t2, logging into that
 * folder's logs/ with files rolled at 1 MB.
 */
public final class TestContext {
	private static AnnotationConfigApplicationContext context;
	private static Path logDir;

	private TestContext() {
	}

	public static synchronized AnnotationConfigApplicationContext get() {
		if (context == null) {
			try {
				Path dir = Files.createTempDirectory("backend-test");
				System.setProperty("userdata.dir", dir.resolve("userdata").toString());
				logDir = dir.resolve("logs");
				System.setProperty("product.log.dir", logDir.toString());
				System.setProperty("product.log.size", "1 MB");
				System.setProperty("multitenancy.tenants", "t1,t2");
				((LoggerContext) LogManager.getContext(false)).reconfigure();
				String pgUrl = System.getenv("BACKEND_PG_URL");
				if (pgUrl != null) {
					System.setProperty("database.url", pgUrl);
					System.setProperty("database.user", System.getenv("BACKEND_PG_USER"));
					System.setProperty("database.password", System.getenv("BACKEND_PG_PASSWORD"));
					try (Connection connection = DriverManager.getConnection(pgUrl, System.getenv("BACKEND_PG_USER"), System.getenv("BACKEND_PG_PASSWORD"));
							Statement statement = connection.createStatement()) {
						statement.execute("DROP SCHEMA public CASCADE");
						statement.execute("CREATE SCHEMA public");
					}
				} else {
					System.setProperty("database.url", "jdbc:h2:file:" + dir.resolve("db/product") + ";NON_KEYWORDS=VALUE;DB_CLOSE_DELAY=-1");
				}
				context = BackendMain.start();
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}
		return context;
	}

	/** The folder the started program logs into. */
	public static Path logDir() {
		get();
		return logDir;
	}

	public static <T> T bean(Class<T> type) {
		return get().getBean(type);
	}

	public static <T> T bean(String name, Class<T> type) {
		return get().getBean(name, type);
	}

	/** Queues a run of the whole job, as the system, for the job runners of the started program. */
	public static void queueRun(Job job) throws Exception {
		bean(JobExecutionService.class).queueJobRun(new QueueJobRunRequest(job, BasicAccountInfo.createSystem(), BasicAccountInfo.createSystem(),
				null, false, JobRunTask.RUN_TYPE.ALL, null, null, null, null, null, null, null, null, null, null, false, false));
	}

	/** Waits up to 20 s until the last run of the job has ended and its runner has let it go, and returns that run. */
	public static JobExecution endedRun(Job job) throws Exception {
		JobExecutionService service = bean(JobExecutionService.class);
		JobExecution execution = null;
		for (int i = 0; i < 200 && (execution == null || !JobExecution.STATE.isTerminal(execution.getState()) || service.isRunningNow(job)); i++) {
			Thread.sleep(100);
			execution = service.getLastExecutionWithoutSkipped(job);
		}
		return execution;
	}
}
