/*
 * Checked failure of the database calls; the updater turns it into IllegalStateException, and the
 * cleanup into a remembered flag.
 */
package com.company.product.updater.database;

public class DatabaseManagementServiceException extends Exception {
	public DatabaseManagementServiceException(String message) {
		super(message);
	}

	public DatabaseManagementServiceException(String message, Throwable cause) {
		super(message, cause);
	}
}
