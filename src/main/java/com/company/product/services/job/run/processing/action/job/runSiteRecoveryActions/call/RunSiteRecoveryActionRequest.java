/*
 * Immutable input for one site recovery action run: the action with its details, plus a stop
 * listener and a progress callback. AbstractRunSiteRecoveryAction treats either of these as absent
 * when it is null.
 */
package com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call;

import com.company.product.services.core.progress.StopListener;
import com.company.product.services.job.management.core.model.SiteRecoveryAction;

import java.util.function.IntConsumer;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class RunSiteRecoveryActionRequest {
	private final SiteRecoveryAction siteRecoveryActionWithDetails;
	private final StopListener stopListener;
	private final IntConsumer progressListener;
}
