package com.company.product.updater.database.call;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

@Getter
@RequiredArgsConstructor
public class CheckCompatibleDatabaseResponse {

	public enum STATUS {
		/** No product schema yet. */
		EMPTY,
		COMPATIBLE,
		/** Schema without a stored product version, so it cannot be checked. */
		UNVERIFIABLE,
		/** Newer stored version, other multitenancy mode or other encryption key. */
		INCOMPATIBLE
	}

	private final STATUS status;
	private final String storedVersion;
}
