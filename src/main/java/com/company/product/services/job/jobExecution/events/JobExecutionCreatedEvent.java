/*
 * Builds the persisted event raised when an execution is created, tied to the job and to the new
 * execution's id.
 */
package com.company.product.services.job.jobExecution.events;

import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.management.core.model.Job;

/**
 * The fixed uuid and id are declared once per event type; isTransient false and supportsJobs true
 * are flags read by the event framework.
 */
@EventObject(uuid = "3f6d2a90-1c4b-4e7d-8a25-7b9e0c1d2f31", id = "JobExecutionCreatedEvent", isTransient = false, supportsJobs = true)
public class JobExecutionCreatedEvent extends AbstractJobEvent {
	public JobExecutionCreatedEvent(boolean scheduled, Integer runCount, Job job, JobExecution.RUN_TYPE runType, JobExecution.BACKUP_TYPE backupType,
			JobExecution.FULL_BACKUP_MODE fullBackupMode, Long jobExecutionId, JobTypeDescriptor descriptor) {
		super(job);
		setJobExecutionId(jobExecutionId);
		setL7Title("services.job.execution.created.title", descriptor);
		// The description arguments are passed in this order: job name, scheduled flag, run count,
		// run type, backup type and full backup mode. Reordering them changes what the localized
		// text receives at each position.
		setL7Description("services.job.execution.created.description", descriptor, job.getName(), scheduled, runCount, runType, backupType,
				fullBackupMode);
	}
}
