/*
 * Names the job-level steps; APPLY_SAVE_SLOT is the only one.
 */
package com.company.product.services.job.jobExecution.model;

public class JobProcessLogicalStep {
	public enum STEP {
		APPLY_SAVE_SLOT
	}
}
