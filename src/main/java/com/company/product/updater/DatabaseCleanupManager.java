/*
 * Deletes, for one tenant, job-object and container rows whose job id is no longer in Jobs,
 * through a callback that DatabaseManagementService runs on a connection it opens and closes. The
 * outcome of the latest run is kept in a static flag that other code can query. Log lines go to
 * the consumer given at construction.
 */
package com.company.product.updater;

import com.company.product.updater.database.DatabaseManagementService;
import com.company.product.updater.database.DatabaseManagementServiceException;

import java.sql.Statement;
import java.util.function.Consumer;

/** Removes job objects and containers left without their job. A failure is remembered, not thrown. */
public class DatabaseCleanupManager {

	/**
	 * Shared by all instances and set by whichever run finished last; volatile so other threads
	 * see the latest value.
	 */
	private static volatile boolean cleanupDatabaseFailed;

	private final DatabaseManagementService databaseManagementService;
	private final Consumer<String> log;

	public DatabaseCleanupManager(DatabaseManagementService databaseManagementService, Consumer<String> log) {
		this.databaseManagementService = databaseManagementService;
		this.log = log;
	}

	public static boolean isCleanupDatabaseFailed() {
		return cleanupDatabaseFailed;
	}

	public void run(String tid) {
		try {
			// Master is true only for tenant "0"; a null schema keeps the connection's default.
			databaseManagementService.runCustomUpdate(databaseManagementService.getConfigurationFor(tid, "0".equals(tid)), null,
					"config/updater.hibernate.cfg.xml", connection -> {
						// Each DELETE commits on its own, so a later failing statement leaves the
						// earlier deletions in place.
						connection.setAutoCommit(true);
						try (Statement statement = connection.createStatement()) {
							// The total is the sum of the three update counts.
							int removed = statement.executeUpdate("DELETE FROM ChildJobObjects WHERE parentJobId NOT IN (SELECT Id FROM Jobs)")
									+ statement.executeUpdate("DELETE FROM JobObjects WHERE jobId NOT IN (SELECT Id FROM Jobs)")
									+ statement.executeUpdate("DELETE FROM JobContainers WHERE jobId NOT IN (SELECT Id FROM Jobs)");
							log.accept("Database cleanup of tenant " + tid + " removed " + removed + " orphaned rows");
						}
					});
			// A SQLException from the callback reaches the catch below as
			// DatabaseManagementServiceException, because runCustomUpdate wraps it.
			cleanupDatabaseFailed = false;
		} catch (DatabaseManagementServiceException e) {
			cleanupDatabaseFailed = true;
			log.accept("Database cleanup of tenant " + tid + " failed: " + e.getMessage());
		}
	}
}
