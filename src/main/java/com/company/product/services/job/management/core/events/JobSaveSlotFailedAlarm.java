package com.company.product.services.job.management.core.events;

import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.job.management.core.model.Job;

/** Raised when the edit waiting in a job's save slot could not be applied. */
@EventObject(uuid = "5b0c2f0e-7d1a-4c55-9a57-0b1f3c2d7a01", id = "JobSaveSlotFailedAlarm", isTransient = false, supportsJobs = true)
public class JobSaveSlotFailedAlarm extends AbstractJobEvent {
	public JobSaveSlotFailedAlarm(Job job) {
		super(job);
		setL7Title("services.job.save.slot.failed.title");
		setL7Description("services.job.save.slot.failed.description", job.getName());
	}
}
