/*
 * Fixes the order of the start-up update in checkAndUpdate and leaves the facts and the
 * product-specific work to subclasses through the abstract methods. The database configuration is
 * adjusted first, then the initial info is taken and the three checks run in turn. The first check
 * to fail throws, so nothing after it runs. The stored product version is read before the schema
 * update, so comparing it afterwards tells whether this start changed the version.
 */
package com.company.product.updater;

import com.company.product.services.i18n.Lang;
import com.company.product.updater.database.DatabaseConfiguration;
import com.company.product.updater.database.DatabaseManagementService;
import com.company.product.updater.database.DatabaseManagementServiceException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The database update run at the program's start: connection, use by another installation and
 * compatibility checks, schema update, product configuration and cleanup per tenant. A failed
 * check stops the start with an IllegalStateException.
 */
public abstract class AbstractProductUpdater {

	private static final Logger logger = LogManager.getLogger(AbstractProductUpdater.class);

	protected final DatabaseManagementService databaseManagementService;

	protected AbstractProductUpdater(DatabaseManagementService databaseManagementService) {
		this.databaseManagementService = databaseManagementService;
	}

	public void checkAndUpdate() {
		try {
			// Runs before anything else reads the database settings.
			updateDatabaseConfigurationIfNeeded();
			UpdaterInitialInfo info = getInitialInfo();
			if (!isDatabaseConnectionValid()) {
				faill7("updater.update.db.connection.invalid");
			}
			if (!checkDatabaseBeingUsed()) {
				faill7("updater.update.db.used");
			}
			if (!checkCompatibleDatabase()) {
				faill7("updater.update.db.incompatible");
			}
			// The master tenant's configuration, with master true, serves both the version read
			// and the schema update.
			DatabaseConfiguration dc = databaseManagementService.getConfigurationFor(info.getMasterTenantIdentifier(), true);
			// Null when the query fails, for instance when no SETTINGS table exists yet; the
			// versions then differ and the run counts as updated.
			String previousVersion = databaseManagementService.readValue(dc, info.getHibernateConfigFile(),
					"select VALUE from SETTINGS where NAME = 'system.product.version'");
			databaseManagementService.updateSchema(dc, info.getHibernateConfigFile(), info.getEventsTableSql(), info.getInitialChangeLog(),
					info.getMasterChangeLog());
			saveProductConfiguration();
			cleanupDatabase(info.getMasterTenantIdentifier());
			// Example: product 5.1 over a stored 5.0 or null counts as updated, and equal strings
			// mean not needed; the test compares text, so 5.1 against 5.1.0 also counts as
			// updated.
			boolean updated = !info.getProductVersion().getVersion().equals(previousVersion);
			setProductUpdated(updated, previousVersion);
			logl7(updated ? "updater.update.done" : "updater.update.not.needed", info.getProductVersion().getVersion(), previousVersion);
		} catch (DatabaseManagementServiceException e) {
			logger.error("Database update failed", e);
			throw new IllegalStateException(e.getMessage(), e);
		}
	}

	protected void log(String message) {
		logger.info(message);
	}

	protected void logl7(String key, Object... args) {
		logger.info(Lang.get(key, args));
	}

	/**
	 * Never returns normally: the localized message is logged and then thrown as
	 * IllegalStateException.
	 */
	protected void faill7(String key, Object... args) {
		String message = Lang.get(key, args);
		logger.error(message);
		throw new IllegalStateException(message);
	}

	protected abstract boolean isMasterTenant(String tid);

	protected abstract UpdaterInitialInfo getInitialInfo();

	protected abstract void setProductUpdated(boolean updated, String previousVersion);

	protected abstract boolean isDatabaseConnectionValid() throws DatabaseManagementServiceException;

	protected abstract boolean checkDatabaseBeingUsed() throws DatabaseManagementServiceException;

	protected abstract boolean checkCompatibleDatabase() throws DatabaseManagementServiceException;

	protected abstract void saveProductConfiguration() throws DatabaseManagementServiceException;

	protected abstract void cleanupDatabase(String tid) throws DatabaseManagementServiceException;

	protected abstract void updateDatabaseConfigurationIfNeeded();
}
