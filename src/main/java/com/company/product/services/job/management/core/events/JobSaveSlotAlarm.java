package com.company.product.services.job.management.core.events;

import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.job.management.core.model.Job;

/** Raised when an edit of a running job waits in the job's save slot. */
@EventObject(uuid = "2d8f4a61-5c3e-4b7a-9e10-6f2b8c4d1a02", id = "JobSaveSlotAlarm", isTransient = false, supportsJobs = true)
public class JobSaveSlotAlarm extends AbstractEvent {
	public JobSaveSlotAlarm(Job job) {
		setJobId(job.getId());
		setL7Title("services.job.save.slot.alarm.title");
		setL7Description("services.job.save.slot.alarm.description", job.getName());
	}
}
