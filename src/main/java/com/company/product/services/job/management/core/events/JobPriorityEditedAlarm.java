/*
 * Persistent, job-scoped event whose title and description are localisation keys, the description
 * filled with the job's name and priority.
 */
package com.company.product.services.job.management.core.events;

import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.job.management.core.model.Job;

/** Raised when the priority of a running job was edited. */
@EventObject(uuid = "9a3e7c15-0b6d-4f28-8d41-3c5e2a7f9b03", id = "JobPriorityEditedAlarm", isTransient = false, supportsJobs = true)
public class JobPriorityEditedAlarm extends AbstractEvent {
	public JobPriorityEditedAlarm(Job job) {
		setJobId(job.getId());
		setL7Title("services.job.priority.edited.alarm.title");
		// Needs the job's options to be set, since getJobOptions() is dereferenced; a null
		// priority is passed on as is.
		setL7Description("services.job.priority.edited.alarm.description", job.getName(), job.getJobOptions().getJobPriority());
	}
}
