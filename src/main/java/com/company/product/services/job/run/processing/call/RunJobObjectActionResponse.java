/*
 * Result of a job object action, created only through the static factories because the constructor
 * is private. The state is final, so Lombok gives it no setter and it is fixed at creation. error,
 * reason and canRetry can be set afterwards through chained setters.
 */
package com.company.product.services.job.run.processing.call;

import com.company.product.services.i18n.keys.I18nKey;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/** Outcome of a job object action; SKIP_RUN means the action has nothing to do in this phase. */
@Getter
@Setter
@Accessors(chain = true)
public class RunJobObjectActionResponse {
	public enum STATE {
		SUCCEEDED, SKIPPED, SKIP_RUN, FAILED, STOPPED
	}

	private final STATE state;
	private Throwable error;
	private I18nKey reason;
	/**
	 * Defaults to true, so a response allows retry unless a caller sets it to false.
	 */
	private boolean canRetry = true;

	private RunJobObjectActionResponse(STATE state) {
		this.state = state;
	}

	public static RunJobObjectActionResponse succeeded() {
		return new RunJobObjectActionResponse(STATE.SUCCEEDED);
	}

	public static RunJobObjectActionResponse skipped() {
		return new RunJobObjectActionResponse(STATE.SKIPPED);
	}

	public static RunJobObjectActionResponse skipRun() {
		return new RunJobObjectActionResponse(STATE.SKIP_RUN);
	}

	public static RunJobObjectActionResponse stopped() {
		return new RunJobObjectActionResponse(STATE.STOPPED);
	}

	public static RunJobObjectActionResponse failed() {
		return new RunJobObjectActionResponse(STATE.FAILED);
	}

	public static RunJobObjectActionResponse failed(Throwable error) {
		// The chained setter returns the same object, so failed(error) gives a FAILED response
		// that carries the throwable.
		return failed().setError(error);
	}
}
