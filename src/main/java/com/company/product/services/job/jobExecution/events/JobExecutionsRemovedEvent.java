/*
 * Builds the persisted event raised when executions are removed. It is not tied to any job and
 * carries the removed ids only in its description.
 */
package com.company.product.services.job.jobExecution.events;

import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;

import java.util.List;

@EventObject(uuid = "c4a19e3d-7f52-4b08-9d6e-1a3b5c7e9f04", id = "JobExecutionsRemovedEvent", isTransient = false)
public class JobExecutionsRemovedEvent extends AbstractEvent {
	public JobExecutionsRemovedEvent(List<Long> jobExecutionIds) {
		setL7Title("services.job.execution.removed.title");
		setL7Description("services.job.execution.removed.description", jobExecutionIds);
	}
}
