package com.company.product.services.job.management.core.events;

import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.job.management.core.model.Job;

/** Raised when an edit of a running job waits in the job's save slot. */
public class JobSaveSlotAlarm extends AbstractEvent {
	public JobSaveSlotAlarm(Job job) {
		setJobId(job.getId());
		setL7Title("services.job.save.slot.alarm.title");
		setL7Description("services.job.save.slot.alarm.description", job.getName());
	}
}
