/*
 * Builds the persisted event raised when an execution fails, tied to the job and execution id.
 */
package com.company.product.services.job.jobExecution.events;

import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.job.management.core.model.Job;

@EventObject(uuid = "8b2e4c71-6d3a-4f90-b1c5-2e7a9d0f4c62", id = "JobExecutionFailedEvent", isTransient = false, supportsJobs = true)
public class JobExecutionFailedEvent extends AbstractJobEvent {
	public JobExecutionFailedEvent(Job job, String error, int failedCount, Long jobExecutionId, JobTypeDescriptor descriptor) {
		super(job);
		setJobExecutionId(jobExecutionId);
		setL7Title("services.job.execution.failed.title", descriptor);
		// Arguments go in the order job name, error, failed count. job must be non-null, since its
		// name is read here and it is also passed to the superclass.
		setL7Description("services.job.execution.failed.description", descriptor, job.getName(), error, failedCount);
	}
}
