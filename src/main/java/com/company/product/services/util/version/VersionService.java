/*
 * Static access to product version facts: the version record loaded lazily from version.properties
 * and cached, whether the database updater reported an update and from which version, and the
 * production and multitenant mode flags.
 */
package com.company.product.services.util.version;

import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.util.version.model.ProductVersion;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Properties;

public class VersionService {
	private static ProductVersion productVersion;

	/** Read once from version.properties on the class path. */
	public static synchronized ProductVersion getProductVersion() {
		// Checked under the class lock, so the file is read once even with concurrent first calls;
		// if loading throws, productVersion stays null and the next call reads again.
		if (productVersion == null) {
			Properties properties = new Properties();
			try (InputStream in = VersionService.class.getClassLoader().getResourceAsStream("version.properties")) {
				properties.load(in);
			} catch (IOException e) {
				// I/O errors are rethrown unchecked so callers need not declare IOException.
				throw new UncheckedIOException(e);
			}
			productVersion = new ProductVersion(properties.getProperty("company"), properties.getProperty("product.name"),
					properties.getProperty("version"));
			productVersion.setWebsiteUrl(properties.getProperty("website.url"));
			productVersion.setSupportEmail(properties.getProperty("support.email"));
			productVersion.setSalesEmail(properties.getProperty("sales.email"));
			productVersion.setProductUuid(properties.getProperty("product.uuid"));
			productVersion.setUpdateCheckUrl(properties.getProperty("update.check.url"));
			productVersion.setHelpCenterUrl(properties.getProperty("help.center.url"));
			// Keeps major.minor: "3.12.4-rc1" gives "3.12"; a version not starting with two dotted
			// numbers is kept whole, since replaceAll then finds no match.
			productVersion.setShortVersion(properties.getProperty("version").replaceAll("^(\\d+\\.\\d+).*", "$1"));
			productVersion.setBuild(properties.getProperty("build"));
			productVersion.setCopyright(properties.getProperty("copyright"));
			productVersion.setReleaseDate(properties.getProperty("release.date"));
		}
		return productVersion;
	}

	private static boolean productUpdated;
	private static String previousVersion;

	/** Production unless the system property product.development is true (emulated outside hosts). */
	public static boolean isProductionMode() {
		// Boolean.getBoolean is true only for the text "true", case ignored; unset or any other
		// value means production.
		return !Boolean.getBoolean("product.development");
	}

	/** Set by the database updater at start. */
	public static synchronized void setProductUpdated(boolean updated, String previous) {
		productUpdated = updated;
		previousVersion = previous;
	}

	public static boolean isProductUpdated() {
		return productUpdated;
	}

	public static String getPreviousVersion() {
		return previousVersion;
	}

	public static boolean isMultitenantMode() {
		return MultitenancyInfoService.isMultitenancyModeEnabled();
	}
}
