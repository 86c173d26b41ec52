/*
 * Names of licensing properties for local, public-cloud and federated backup repositories.
 */
package com.company.product.api.licensing;

public class LicensingConstants {
	public enum PROPERTY {
		BACKUP_REPOSITORY_ALLOW_LOCAL, BACKUP_REPOSITORY_ALLOW_PUBLIC_CLOUD, BACKUP_REPOSITORY_ALLOW_FEDERATED
	}
}
