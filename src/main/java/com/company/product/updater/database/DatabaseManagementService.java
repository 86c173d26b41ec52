/*
 * Performs the updater's database work over plain JDBC. It builds connection settings from the
 * user data settings and opens connections with the isolation level named in a Hibernate XML file
 * on the class path. Every operation that touches the database, except open, which hands its
 * connection to the caller, opens its own connection and closes it before returning, so no
 * connection or transaction is shared between calls. SQL failures become
 * DatabaseManagementServiceException, except in readValue, which returns null. Callers supply the
 * SQL for version, alive time, events table and encryption test; this class only fixes which
 * columns it reads.
 */
package com.company.product.updater.database;

import com.company.product.services.settings.core.UserdataSettingsServiceImpl;
import com.company.product.updater.database.call.CheckCompatibleDatabaseResponse;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.parsers.DocumentBuilderFactory;

import liquibase.Liquibase;
import liquibase.database.jvm.JdbcConnection;
import liquibase.resource.ClassLoaderResourceAccessor;

import org.apache.commons.codec.binary.Hex;
import org.springframework.stereotype.Service;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

@Service
public class DatabaseManagementService {

	/**
	 * Result of checkDatabaseBeingUsed; STOPPED when the caller's stop flag turns true or the
	 * waiting thread is interrupted.
	 */
	public enum DatabaseUseState {
		NOT_USED, USED, STOPPED
	}

	/**
	 * Work that runCustomUpdate runs on its connection; a SQLException it throws is wrapped by
	 * runCustomUpdate.
	 */
	public interface ConnectionCallback {
		void run(Connection connection) throws SQLException;
	}

	private static final String H2_DIALECT = "org.hibernate.dialect.H2Dialect";
	/**
	 * NON_KEYWORDS=VALUE lets queries name a column VALUE, as the SETTINGS queries do;
	 * DB_CLOSE_DELAY=-1 keeps the H2 database open after its last connection closes.
	 */
	private static final String DEFAULT_URL = "jdbc:h2:file:./userdata/db/product;NON_KEYWORDS=VALUE;DB_CLOSE_DELAY=-1";

	private final UserdataSettingsServiceImpl settings;

	public DatabaseManagementService() {
		this(new UserdataSettingsServiceImpl());
	}

	public DatabaseManagementService(UserdataSettingsServiceImpl settings) {
		this.settings = settings;
	}

	/** The database of a tenant; every tenant shares the one set by database.url (H2 under userdata by default). */
	public DatabaseConfiguration getConfigurationFor(String tenantIdentifier, boolean master) {
		String url = settings.get("database.url", DEFAULT_URL);
		boolean embedded = url.startsWith("jdbc:h2:file:");
		// The file path is the URL text after the prefix up to the first ';', so the default URL
		// gives ./userdata/db/product, with product.mv.db and product.h2.db beside it.
		String path = embedded ? url.substring("jdbc:h2:file:".length()).split(";")[0] : null;
		// User defaults to sa and password to empty; any jdbc:h2: URL, file or not, gets the H2
		// dialect, others get the configured one.
		return new DatabaseConfiguration(embedded, url, settings.get("database.user", "sa"), settings.get("database.password", ""),
				embedded ? new File(path + ".mv.db") : null, embedded ? new File(path + ".h2.db") : null,
				url.startsWith("jdbc:h2:") ? H2_DIALECT : getDatabaseDialect());
	}

	public String getDatabaseDialect() {
		// database.dialect wins when set; otherwise H2 for an H2 URL and PostgreSQL for anything
		// else. getConfigurationFor still uses H2 for H2 URLs whatever this setting says.
		return settings.get("database.dialect", url().startsWith("jdbc:h2:") ? H2_DIALECT : "org.hibernate.dialect.PostgreSQL82Dialect");
	}

	public void overwriteDatabaseDialect(String dialect) throws IOException {
		// Persisted, so later getDatabaseDialect calls return it.
		settings.set("database.dialect", dialect);
	}

	public String getDatabaseEncryptionKey() {
		// Null when the setting is absent.
		return settings.get("database.encryption.key", null);
	}

	private String url() {
		return settings.get("database.url", DEFAULT_URL);
	}

	/** Opens a connection with the transaction isolation of the Hibernate configuration file. */
	public Connection open(DatabaseConfiguration dc, String configFile) throws DatabaseManagementServiceException {
		try {
			// The connection is opened first and the isolation level is applied afterwards.
			Connection connection = DriverManager.getConnection(dc.getJdbcUrl(), dc.getUsername(), dc.getPassword());
			String isolation = readHibernateProperty(configFile, "hibernate.connection.isolation");
			if (isolation != null) {
				// The property must hold an integer JDBC isolation constant, such as 2 for read
				// committed; without it the driver's default stays.
				connection.setTransactionIsolation(Integer.parseInt(isolation));
			}
			return connection;
		} catch (SQLException e) {
			throw new DatabaseManagementServiceException("Cannot connect to the database " + dc.getJdbcUrl(), e);
		}
	}

	/**
	 * Returns the trimmed text of the first property element whose name attribute matches, or null
	 * when none does; a missing resource or unreadable XML becomes
	 * DatabaseManagementServiceException.
	 */
	static String readHibernateProperty(String configFile, String name) throws DatabaseManagementServiceException {
		try (InputStream in = DatabaseManagementService.class.getClassLoader().getResourceAsStream(configFile)) {
			if (in == null) {
				throw new DatabaseManagementServiceException("Missing " + configFile);
			}
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// Keeps the parser from loading the DTD named in the DOCTYPE, so reading needs neither
			// network access nor a local DTD file.
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			NodeList properties = factory.newDocumentBuilder().parse(in).getElementsByTagName("property");
			for (int i = 0; i < properties.getLength(); i++) {
				Element property = (Element) properties.item(i);
				if (name.equals(property.getAttribute("name"))) {
					return property.getTextContent().trim();
				}
			}
			return null;
		} catch (DatabaseManagementServiceException e) {
			// Rethrown as is, so the Missing message is not rewrapped as Cannot read.
			throw e;
		} catch (Exception e) {
			throw new DatabaseManagementServiceException("Cannot read " + configFile, e);
		}
	}

	public boolean checkDatabaseConnection(DatabaseConfiguration dc, String configFile, int timeoutSeconds) throws DatabaseManagementServiceException {
		// The login timeout belongs to DriverManager as a whole, so it stays in force for later
		// connections in this JVM.
		DriverManager.setLoginTimeout(timeoutSeconds);
		try (Connection connection = open(dc, configFile)) {
			// False when the connection is not valid within the timeout; failing to connect throws
			// instead.
			return connection.isValid(timeoutSeconds);
		} catch (SQLException e) {
			throw new DatabaseManagementServiceException("Database connection check failed", e);
		}
	}

	/**
	 * True when the query yields at least one row.
	 */
	private static boolean exists(Connection connection, String sql) throws SQLException {
		try (Statement statement = connection.createStatement(); ResultSet rs = statement.executeQuery(sql)) {
			return rs.next();
		}
	}

	/**
	 * First column of the first row, or null when there are no rows.
	 */
	private static String readValue(Connection connection, String sql) throws SQLException {
		try (Statement statement = connection.createStatement(); ResultSet rs = statement.executeQuery(sql)) {
			return rs.next() ? rs.getString(1) : null;
		}
	}

	/**
	 * Another installation uses the database while it keeps refreshing its alive time (epoch
	 * seconds): a value fresher than aliveSeconds is watched until it changes (used) or goes stale.
	 */
	public DatabaseUseState checkDatabaseBeingUsed(DatabaseConfiguration dc, String configFile, String aliveSql, String eventsTableSql,
			int aliveSeconds, BooleanSupplier stopRequested) throws DatabaseManagementServiceException {
		try (Connection connection = open(dc, configFile)) {
			// When the events-table query returns no row, the database counts as not used.
			if (!exists(connection, eventsTableSql)) {
				return DatabaseUseState.NOT_USED;
			}
			String first = null;
			while (true) {
				long now;
				String alive;
				try (Statement statement = connection.createStatement(); ResultSet rs = statement.executeQuery(aliveSql)) {
					// aliveSql must return the current time in epoch seconds in column 1 and the
					// stored alive time in column 2; no row or an empty alive time counts as not
					// used.
					if (!rs.next() || rs.getString(2) == null || rs.getString(2).isEmpty()) {
						return DatabaseUseState.NOT_USED;
					}
					now = rs.getLong(1);
					alive = rs.getString(2);
				}
				// Any change since the first read means another installation refreshed the value.
				if (first != null && !first.equals(alive)) {
					return DatabaseUseState.USED;
				}
				first = alive;
				// Example with aliveSeconds 30: alive 1000 at now 1010 is fresh, so the loop
				// sleeps and rereads. An unchanged value at now 1031 is 31 seconds old and means
				// not used, while a new value such as 1011 means used.
				if (now - Long.parseLong(alive.trim()) > aliveSeconds) {
					return DatabaseUseState.NOT_USED;
				}
				// The stop flag is checked after each fresh read, before sleeping.
				if (stopRequested.getAsBoolean()) {
					return DatabaseUseState.STOPPED;
				}
				// Polls once a second on the same connection, which stays open for the whole wait.
				Thread.sleep(1000);
			}
		} catch (SQLException e) {
			throw new DatabaseManagementServiceException("Database use check failed", e);
		} catch (InterruptedException e) {
			// Restores the interrupt flag for the caller.
			Thread.currentThread().interrupt();
			return DatabaseUseState.STOPPED;
		}
	}

	public CheckCompatibleDatabaseResponse checkCompatibleDatabaseDetailed(DatabaseConfiguration dc, String configFile, String productVersion,
			boolean multitenancy, String versionSql, String mtSql, String eventsTableSql, String encryptionKey, String encryptionTestSql)
			throws DatabaseManagementServiceException {
		try (Connection connection = open(dc, configFile)) {
			if (!exists(connection, eventsTableSql)) {
				return new CheckCompatibleDatabaseResponse(CheckCompatibleDatabaseResponse.STATUS.EMPTY, null);
			}
			String stored = readValue(connection, versionSql);
			if (stored == null || stored.isEmpty()) {
				return new CheckCompatibleDatabaseResponse(CheckCompatibleDatabaseResponse.STATUS.UNVERIFIABLE, null);
			}
			String mt = readValue(connection, mtSql);
			String test = readValue(connection, encryptionTestSql);
			// Without a stored test value the key is not checked; with one, the configured key
			// must produce the same HMAC, so a stored value never matches a null key.
			boolean keyMatches = test == null || test.isEmpty() || test.equals(encryptionTest(encryptionKey));
			// Compatible only when the stored version is not newer than the product's, the stored
			// multitenancy flag, if any, matches, and the key matches; example: stored 5.2 under
			// product 5.1 is incompatible. The stored version is returned either way.
			boolean compatible = compareVersions(stored, productVersion) <= 0 && (mt == null || Boolean.parseBoolean(mt) == multitenancy) && keyMatches;
			return new CheckCompatibleDatabaseResponse(compatible ? CheckCompatibleDatabaseResponse.STATUS.COMPATIBLE
					: CheckCompatibleDatabaseResponse.STATUS.INCOMPATIBLE, stored);
		} catch (SQLException e) {
			throw new DatabaseManagementServiceException("Database compatibility check failed", e);
		}
	}

	/** HMAC-SHA256 of a fixed text with the key, stored as system.encryption.test; null without a key. */
	public static String encryptionTest(String key) {
		if (key == null || key.isEmpty()) {
			return null;
		}
		try {
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
			return Hex.encodeHexString(mac.doFinal("system.encryption.test".getBytes(StandardCharsets.UTF_8)));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Compares dot-separated parts left to right as numbers, a missing part counting as 0, and
	 * returns -1, 0 or 1: "1.10" against "1.9" gives 1, and "1.2" against "1.2.0" gives 0.
	 */
	static int compareVersions(String a, String b) {
		String[] x = a.split("\\.");
		String[] y = b.split("\\.");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			int c = Long.compare(i < x.length ? Long.parseLong(x[i].replaceAll("\\D.*", "0")) : 0,
					i < y.length ? Long.parseLong(y[i].replaceAll("\\D.*", "0")) : 0);
			if (c != 0) {
				return c;
			}
		}
		return 0;
	}

	/**
	 * A failing query or close gives null, as when the queried table does not exist yet; failing
	 * to connect still throws.
	 */
	public String readValue(DatabaseConfiguration dc, String configFile, String sql) throws DatabaseManagementServiceException {
		try (Connection connection = open(dc, configFile)) {
			return readValue(connection, sql);
		} catch (SQLException e) {
			return null;
		}
	}

	/** Applies the initial change log to a database without the product schema, then the master change log. */
	public void updateSchema(DatabaseConfiguration dc, String configFile, String eventsTableSql, String initialChangeLog, String masterChangeLog)
			throws DatabaseManagementServiceException {
		try (Connection connection = open(dc, configFile)) {
			JdbcConnection jdbc = new JdbcConnection(connection);
			// Both runs share one connection and resolve change logs from the class path;
			// update("") applies them without a context restriction.
			if (!exists(connection, eventsTableSql)) {
				new Liquibase(initialChangeLog, new ClassLoaderResourceAccessor(), jdbc).update("");
			}
			new Liquibase(masterChangeLog, new ClassLoaderResourceAccessor(), jdbc).update("");
		} catch (Exception e) {
			throw new DatabaseManagementServiceException("Database schema update failed", e);
		}
	}

	/** Runs the template once per property; {0} is bound to the name and {1} to the value. */
	public void saveProductConfiguration(DatabaseConfiguration dc, String configFile, String template, Map<String, String> properties)
			throws DatabaseManagementServiceException {
		// Turns {0} and {1} into JDBC markers and records which one each stands for: "update
		// SETTINGS set VALUE = {1} where NAME = {0}" becomes "update SETTINGS set VALUE = ? where
		// NAME = ?" with order [1, 0]. Other braces stay as text.
		List<Integer> order = new ArrayList<>();
		StringBuilder sql = new StringBuilder();
		for (int i = 0; i < template.length(); i++) {
			if (template.startsWith("{0}", i) || template.startsWith("{1}", i)) {
				order.add(template.charAt(i + 1) - '0');
				sql.append('?');
				// Skips the rest of the three-character placeholder.
				i += 2;
			} else {
				sql.append(template.charAt(i));
			}
		}
		try (Connection connection = open(dc, configFile); PreparedStatement statement = connection.prepareStatement(sql.toString())) {
			for (Map.Entry<String, String> e : properties.entrySet()) {
				for (int i = 0; i < order.size(); i++) {
					// Binds every marker in template order to the key or the value of the current
					// entry.
					statement.setString(i + 1, order.get(i) == 0 ? e.getKey() : e.getValue());
				}
				statement.executeUpdate();
			}
			// With autocommit off, all rows commit together here; with it on, each row is already
			// committed by its own executeUpdate.
			if (!connection.getAutoCommit()) {
				connection.commit();
			}
		} catch (SQLException e) {
			throw new DatabaseManagementServiceException("Saving the product configuration failed", e);
		}
	}

	public void runCustomUpdate(DatabaseConfiguration dc, String schema, String configFile, ConnectionCallback callback)
			throws DatabaseManagementServiceException {
		try (Connection connection = open(dc, configFile)) {
			// Null keeps the connection's default schema.
			if (schema != null) {
				connection.setSchema(schema);
			}
			// The connection closes once the callback returns, so committing is up to the
			// callback.
			callback.run(connection);
		} catch (SQLException e) {
			throw new DatabaseManagementServiceException("Database update failed", e);
		}
	}
}
