/*
 * Job event built from the job, a source item, an error text and a learn-more text. Its title and
 * description come from localisation keys rendered with the job type descriptor.
 */
package com.company.product.services.job.run.processing.action.jobObject.events;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.job.management.core.model.Job;

/** A source object of a job run ended in error. */
@EventObject(uuid = "e1f7a3c5-2b9d-4e60-8c14-5d7f9b1a3e18", id = "EventError18", isTransient = false, supportsJobs = true)
public class EventError18 extends AbstractJobEvent {
	public EventError18(Job job, Identifiable sourceItem, String error, String learnMore, JobTypeDescriptor descriptor) {
		super(job);
		setL7Title("notification.error18.title", descriptor);
		// A null source item puts null in place of its id instead of failing, so callers without a
		// source object can still raise the event.
		setL7Description("notification.error18.text", descriptor, job.getName(), sourceItem == null ? null : sourceItem.getId(), error, learnMore);
	}
}
