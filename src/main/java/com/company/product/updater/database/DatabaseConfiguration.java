/*
 * Connection settings for one database as built by getConfigurationFor; both files are set only
 * for an embedded H2 file URL and are null otherwise.
 */
package com.company.product.updater.database;

import java.io.File;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class DatabaseConfiguration {
	private final boolean embedded;
	private final String jdbcUrl;
	private final String username;
	private final String password;
	private final File h2DatabaseFile;
	private final File h2AlternativeDatabaseFile;
	private final String dialect;
}
