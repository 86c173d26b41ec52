/*
 * Contract for the post-run step of a job object action, taking the object context and returning
 * the per-object outcome.
 */
package com.company.product.services.job.run.processing.strategy.jobObject;

import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;

public interface SupportsPostJoRun {
	RunJobObjectActionResponse postRun(RunJobObjectActionRequest request);
}
