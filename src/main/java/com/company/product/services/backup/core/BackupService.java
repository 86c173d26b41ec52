/*
 * Decides whether the licence allows a backup repository by mapping its type to one licensing
 * property and asking LicensingService.
 */
package com.company.product.services.backup.core;

import com.company.product.api.licensing.LicensingConstants;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.licensing.core.LicensingService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class BackupService {
	@Autowired
	private LicensingService licensingService;

	/** Whether the licence covers the repository's kind: local/NAS, public cloud or federated. */
	public Boolean checkRepositoryLicense(BackupRepository repository) {
		// The switch expression names every TYPE constant, so adding a constant without a case
		// here stops compilation; a null type throws NullPointerException.
		LicensingConstants.PROPERTY property = switch (repository.getType()) {
			case LOCAL, NFS, CIFS -> LicensingConstants.PROPERTY.BACKUP_REPOSITORY_ALLOW_LOCAL;
			case AMAZON_S3, AMAZON_EBS, AZURE_BLOB -> LicensingConstants.PROPERTY.BACKUP_REPOSITORY_ALLOW_PUBLIC_CLOUD;
			case FEDERATED -> LicensingConstants.PROPERTY.BACKUP_REPOSITORY_ALLOW_FEDERATED;
		};
		return licensingService.canDo(property, false);
	}
}
