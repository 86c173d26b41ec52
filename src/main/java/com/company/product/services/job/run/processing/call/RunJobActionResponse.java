/*
 * Immutable result of a job-level action. succeeded carries no reason, while skipped keeps the
 * reason it was given.
 */
package com.company.product.services.job.run.processing.call;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class RunJobActionResponse {
	public enum STATE {
		SUCCEEDED, SKIPPED
	}

	private final STATE state;
	private final String reason;

	public static RunJobActionResponse succeeded() {
		return new RunJobActionResponse(STATE.SUCCEEDED, null);
	}

	public static RunJobActionResponse skipped(String reason) {
		return new RunJobActionResponse(STATE.SKIPPED, reason);
	}
}
