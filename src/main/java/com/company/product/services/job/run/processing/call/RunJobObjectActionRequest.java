/*
 * Immutable wrapper that hands a job object run context to the run and postRun methods of job
 * object actions.
 */
package com.company.product.services.job.run.processing.call;

import com.company.product.services.job.run.jobRunner.JobObjectRunContext;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class RunJobObjectActionRequest {
	private final JobObjectRunContext context;
}
