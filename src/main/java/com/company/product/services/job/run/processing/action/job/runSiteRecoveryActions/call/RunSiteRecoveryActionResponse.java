/*
 * Immutable result of a site recovery action run. As AbstractRunSiteRecoveryAction builds it,
 * failEvent is set only for FAILED and is null otherwise.
 */
package com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call;

import com.company.product.services.event.core.model.AbstractJobEvent;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class RunSiteRecoveryActionResponse {
	private final STATE state;
	private final AbstractJobEvent failEvent;

	public enum STATE {
		SUCCEEDED,
		STOPPED,
		FAILED
	}
}
