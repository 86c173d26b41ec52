/*
 * Job event, limited to error severity, that names a site recovery action and a reason text in its
 * localised description.
 */
package com.company.product.services.job.run.processing.action.siteRecoveryAction.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SiteRecoveryAction;

@EventObject(
		uuid = "6A1F3C9E2B7D4E58A0C4D21F93B7SR19",
		id = "sr19",
		isTransient = false,
		supportsJobs = true,
		supportedSeverities = {PlatformEventConstants.SEVERITY.ERROR}
)
public class AlarmSr19 extends AbstractJobEvent {
	public AlarmSr19(Job job, SiteRecoveryAction action, String reason) {
		super(job);
		setL7Title("notification.sr19.title");
		// The action must be non-null because its name is read directly; the reason is passed on
		// as given.
		setL7Description("notification.sr19.text", action.getName(), reason);
	}
}
