/*
 * Job event whose localised description names the job description, the backup object, the target
 * repository and its type, and the product name taken from branding.
 */
package com.company.product.services.licensing.events;

import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.branding.core.BrandingResolver;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.job.management.core.model.Job;

/** The licence does not cover the target repository's type. */
@EventObject(uuid = "7c41e2b8-93d5-4f0a-b6e1-2a5f8d0c4e17", id = "RepositoryNotLicensedAlarm", isTransient = false, supportsJobs = true)
public class RepositoryNotLicensedAlarm extends AbstractJobEvent {
	public RepositoryNotLicensedAlarm(Job job, BackupObject backupObject, BackupRepository repository, String jobDescription,
			BrandingResolver brandingResolver) {
		super(job);
		setL7Title("services.licensing.repository.not.licensed.title");
		// Unlike EventError342, this reads the backup object without a null check, so every
		// argument must be non-null.
		setL7Description("services.licensing.repository.not.licensed.description", jobDescription, backupObject.getName(),
				repository.getName(), repository.getType(), brandingResolver.getApplicationProductVersion().getProductName());
	}
}
