/*
 * Immutable wrapper that hands a job run context to a job-level action, such as
 * SupportsPostRun.postRun.
 */
package com.company.product.services.job.run.processing.call;

import com.company.product.services.job.run.jobRunner.JobRunContext;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class RunJobActionRequest {
	private final JobRunContext context;
}
