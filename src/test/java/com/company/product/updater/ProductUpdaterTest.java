/*
 * Exercises ProductUpdater.checkAndUpdate against file-backed H2 databases in a per-test temporary
 * folder, and against PostgreSQL only when BACKEND_PG_URL is set. updater wires a
 * DatabaseManagementService to a settings service that answers the three database settings from a
 * fixed map and passes every other name to the real implementation. query returns the first column
 * of the first row, or null when there is none.
 */
package com.company.product.updater;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.company.product.BackendMain;
import com.company.product.TestContext;
import com.company.product.services.i18n.Lang;
import com.company.product.services.settings.core.UserdataSettingsServiceImpl;
import com.company.product.services.util.version.VersionService;
import com.company.product.updater.database.DatabaseManagementService;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ProductUpdaterTest {
	@TempDir
	Path dir;

	private static ProductUpdater updater(String url, String user, String password) {
		// Map.of throws on a null value, so url, user and password must all be non-null.
		Map<String, String> database = Map.of("database.url", url, "database.user", user, "database.password", password);
		return new ProductUpdater(new DatabaseManagementService(new UserdataSettingsServiceImpl() {
			@Override
			public String get(String name, String defaultValue) {
				// super.get runs for every name, even one found in the map, because it is
				// evaluated as the argument of getOrDefault.
				return database.getOrDefault(name, super.get(name, defaultValue));
			}
		}));
	}

	private String h2(String name) {
		return "jdbc:h2:file:" + dir.resolve(name) + ";NON_KEYWORDS=VALUE;DB_CLOSE_DELAY=-1";
	}

	private static String query(String url, String user, String password, String sql) throws Exception {
		try (Connection connection = DriverManager.getConnection(url, user, password); Statement statement = connection.createStatement();
				ResultSet rs = statement.executeQuery(sql)) {
			return rs.next() ? rs.getString(1) : null;
		}
	}

	@Test
	void emptyDatabaseGetsSchemaAndVersionThenNeedsNoUpdate() throws Exception {
		// The first run on an empty database creates the schema, including an empty Jobs table,
		// and writes version 1.0.0.
		updater(h2("db"), "sa", "").checkAndUpdate();
		assertTrue(VersionService.isProductUpdated());
		assertEquals("1.0.0", query(h2("db"), "sa", "", "select VALUE from SETTINGS where NAME = 'system.product.version'"));
		assertEquals("0", query(h2("db"), "sa", "", "select count(*) from Jobs"));

		// A second run finds the same version, so nothing is updated and the stored version is
		// reported as the previous one.
		updater(h2("db"), "sa", "").checkAndUpdate();
		assertFalse(VersionService.isProductUpdated());
		assertEquals("1.0.0", VersionService.getPreviousVersion());
	}

	@Test
	void newerDatabaseAndEmptyDatabaseBesideBackupsAreRefused() throws Exception {
		updater(h2("newer"), "sa", "").checkAndUpdate();
		try (Connection connection = DriverManager.getConnection(h2("newer"), "sa", ""); Statement statement = connection.createStatement()) {
			// A stored version above the 1.0.0 written by the program makes the next run refuse
			// with IllegalStateException.
			statement.executeUpdate("update SETTINGS set VALUE = '9.0.0' where NAME = 'system.product.version'");
		}
		assertThrows(IllegalStateException.class, () -> updater(h2("newer"), "sa", "").checkAndUpdate());

		// A file named like a backup of the lost database sits where that database would be
		// created, so the updater refuses to start on a new empty one.
		Files.createFile(dir.resolve("lost.mv.db.2026-12-01.bak"));
		assertThrows(IllegalStateException.class, () -> updater(h2("lost"), "sa", "").checkAndUpdate());
	}

	@Test
	void postgresqlDatabaseIsUpdatedAndMarkedAlive() throws Exception {
		String url = System.getenv("BACKEND_PG_URL");
		assumeTrue(url != null, "BACKEND_PG_URL is not set");
		String user = System.getenv("BACKEND_PG_USER"), password = System.getenv("BACKEND_PG_PASSWORD");
		try (Connection connection = DriverManager.getConnection(url, user, password); Statement statement = connection.createStatement()) {
			statement.execute("DROP DATABASE IF EXISTS backend_updater");
			statement.execute("CREATE DATABASE backend_updater");
		}
		// Everything after the last slash is replaced, so the updater uses the freshly recreated
		// backend_updater database on the same server.
		String updaterUrl = url.substring(0, url.lastIndexOf('/') + 1) + "backend_updater";
		updater(updaterUrl, user, password).checkAndUpdate();
		assertEquals("1.0.0", query(updaterUrl, user, password, "select VALUE from SETTINGS where NAME = 'system.product.version'"));
		assertNotNull(query(updaterUrl, user, password, "select VALUE from SETTINGS where NAME = 'system.product.alive'"));
	}

	@Test
	void aSecondStartOnThePostgresqlDatabaseOfARunningProgramIsRefused() {
		assumeTrue(System.getenv("BACKEND_PG_URL") != null, "BACKEND_PG_URL is not set");
		TestContext.get();
		// TestContext.get is called first, so the program is already running when a second start
		// is attempted. That start must fail with the localized updater.update.db.used text.
		IllegalStateException refused = assertThrows(IllegalStateException.class, BackendMain::start);
		assertEquals(Lang.get("updater.update.db.used"), refused.getMessage());
	}
}
