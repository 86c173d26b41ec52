/*
 * Job event whose title and description come from the federated licensing keys. The description is
 * filled with the job description, the backup object's name, the repository name and the product
 * name taken from branding.
 */
package com.company.product.services.job.run.processing.action.jobObject.events;

import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.branding.core.BrandingResolver;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.job.management.core.model.Job;

/** The licence does not allow federated repositories, so the copy to one is not done. */
@EventObject(uuid = "0e6b5d43-2f7e-4a8e-8f3c-6d2a0c9b3421", id = "EventError342", isTransient = false, supportsJobs = true)
public class EventError342 extends AbstractJobEvent {
	public EventError342(Job job, BackupObject backupObject, BackupRepository repository, String jobDescription,
			BrandingResolver brandingResolver) {
		super(job);
		setL7Title("services.job.federated.not.licensed.title");
		// Only the backup object may be null here. The repository and the branding resolver are
		// dereferenced directly, so both must be non-null.
		setL7Description("services.job.federated.not.licensed.description", jobDescription,
				backupObject == null ? null : backupObject.getName(), repository.getName(),
				brandingResolver.getApplicationProductVersion().getProductName());
	}
}
