package com.company.product.services.job.run.jobRunner;

import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SourceObject;

import lombok.Getter;

/** The run of one source object within a job run; it keeps its own action states. */
@Getter
public class JobObjectRunContext extends JobRunContext {
	private final JobRunContext parentContext;
	private final SourceObject sourceObject;

	public JobObjectRunContext(JobRunContext parentContext, SourceObject sourceObject) {
		super(parentContext.getJob());
		this.parentContext = parentContext;
		this.sourceObject = sourceObject;
	}
}
