package com.company.product.updater;

import com.company.product.updater.database.call.CheckCompatibleDatabaseResponse;

import java.io.File;

/** Decides at start whether the product may use the database found. */
public class StartupDatabaseCheck {

	public enum Verdict {
		PROCEED, PROCEED_UNVERIFIABLE, REFUSE_EMPTY_KEY_PRESENT, REFUSE_EMPTY_BACKUPS_PRESENT, REFUSE_INCOMPATIBLE
	}

	/**
	 * An empty embedded database next to an encryption key or database backups means the data was
	 * lost or moved: the start is refused rather than creating a fresh database.
	 */
	public static Verdict decide(CheckCompatibleDatabaseResponse response, boolean embedded, boolean multitenancy, boolean keyPresent,
			boolean backupsPresent) {
		switch (response.getStatus()) {
			case COMPATIBLE:
				return Verdict.PROCEED;
			case UNVERIFIABLE:
				return Verdict.PROCEED_UNVERIFIABLE;
			case EMPTY:
				if (embedded && !multitenancy && keyPresent) {
					return Verdict.REFUSE_EMPTY_KEY_PRESENT;
				}
				if (embedded && !multitenancy && backupsPresent) {
					return Verdict.REFUSE_EMPTY_BACKUPS_PRESENT;
				}
				return Verdict.PROCEED;
			default:
				return Verdict.REFUSE_INCOMPATIBLE;
		}
	}

	/** Backups are files beside the database file whose names start with its name and end with ".bak". */
	public static boolean hasDatabaseBackups(File databaseFile) {
		if (databaseFile == null || databaseFile.getParentFile() == null) {
			return false;
		}
		File[] backups = databaseFile.getParentFile().listFiles((dir, name) -> name.startsWith(databaseFile.getName()) && name.endsWith(".bak"));
		return backups != null && backups.length > 0;
	}
}
