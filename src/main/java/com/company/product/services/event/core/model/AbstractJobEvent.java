/*
 * Base event that stores the given job's id; job must be non-null.
 */
package com.company.product.services.event.core.model;

import com.company.product.services.job.management.core.model.Job;

public abstract class AbstractJobEvent extends AbstractEvent {
	protected AbstractJobEvent(Job job) {
		setJobId(job.getId());
	}
}
