/*
 * Values a subclass of the updater supplies: the product version to compare with the stored one,
 * the master tenant, and the config file, events-table query and change logs for the schema
 * update.
 */
package com.company.product.updater;

import com.company.product.services.util.version.model.ProductVersion;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

@Getter
@RequiredArgsConstructor
public class UpdaterInitialInfo {
	private final ProductVersion productVersion;
	private final boolean multitenancyModeEnabled;
	private final String masterTenantIdentifier;
	private final String eventsTableSql;
	private final String hibernateConfigFile;
	private final String initialChangeLog;
	private final String masterChangeLog;
}
