/*
 * An error event raised when the target vApp stays busy with other tasks, so no VM could be
 * imported into it. It is stored, job-scoped and of ERROR severity only. The description names the
 * job, the source item's vid and the vApp.
 */
package com.company.product.hypervisors.vcloud.job.run.action.jobObject.events;

import com.company.product.hypervisors.vcloud.discovery.core.model.Vapp;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.Job;

/** The target vApp stayed busy with other tasks, so no VM could be imported into it. */
@EventObject(uuid = "7e2d9b41-0c5a-4a63-b8f2-1d6e3a9c1360", id = "joex136", isTransient = false, supportsJobs = true,
		supportedSeverities = {PlatformEventConstants.SEVERITY.ERROR})
public class EventJoex136 extends AbstractJobEvent {
	// vApp must not be null, because its name is read here.
	public EventJoex136(Job job, Identifiable sourceItem, Vapp vApp, JobTypeDescriptor descriptor) {
		super(job);
		setL7Title("vcloud.event.joex136.title", descriptor);
		// The arguments fill the description in order: job name, source vid and vApp name.
		setL7Description("vcloud.event.joex136.text", descriptor, job.getName(), InventoryTypeService.toVid(sourceItem), vApp.getName());
	}
}
