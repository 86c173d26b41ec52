package com.company.product.services.job.executionStep.model;

/** The logical run of a step, finished apart from the step's own state. */
public class LogicalStep {
	public enum STATE {
		SUCCEEDED, FAILED, STOPPED
	}
}
