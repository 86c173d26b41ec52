/*
 * An error event raised when vCloud Director refuses or fails to import a VM into a vApp. It is
 * stored rather than transient, tied to a job, and always of ERROR severity. The description
 * carries the job name, the source item's vid and the director's message.
 */
package com.company.product.hypervisors.vcloud.job.run.action.jobObject.events;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.Job;

/** vCloud Director refused or failed the import of a VM into a vApp. */
@EventObject(uuid = "3c1f6e2a-8d4b-4f0e-9a71-5b2e0d7c1350", id = "joex135", isTransient = false, supportsJobs = true,
		supportedSeverities = {PlatformEventConstants.SEVERITY.ERROR})
public class EventJoex135 extends AbstractJobEvent {
	// The message argument is put into the description as given.
	public EventJoex135(Job job, Identifiable sourceItem, String message, JobTypeDescriptor descriptor) {
		super(job);
		setL7Title("vcloud.event.joex135.title", descriptor);
		// The arguments fill the description in order: job name, source vid and message.
		setL7Description("vcloud.event.joex135.text", descriptor, job.getName(), InventoryTypeService.toVid(sourceItem), message);
	}
}
