/*
 * A job action implements this contract to receive the job run context wrapped in a request and to
 * answer succeeded or skipped. It also reports a weight for that context and the logical step its
 * post-run is recorded under.
 */
package com.company.product.services.job.run.processing.strategy.job;

import com.company.product.services.job.jobExecution.model.JobProcessLogicalStep;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.processing.call.RunJobActionRequest;
import com.company.product.services.job.run.processing.call.RunJobActionResponse;

/** A job action that runs once after the job's objects were processed. */
public interface SupportsPostRun {
	RunJobActionResponse postRun(RunJobActionRequest request);

	int getPostRunWeight(JobRunContext jobRunContext);

	JobProcessLogicalStep.STEP getPostJobProcessLogicalStep();
}
