/*
 * Base for site recovery action runners. A subclass implements run and ends it through the handle
 * methods, which build the succeeded, stopped or failed response. The request's stop listener and
 * progress callback are optional, so isStopped and reportProgress check each for null before using
 * it.
 */
package com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryAction;

import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.progress.StopListener;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionRequest;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionResponse;
import com.company.product.services.job.siteRecoveryActionExecution.SiteRecoveryActionExecutionServiceException;
import com.company.product.services.util.logging.Alerter;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

public abstract class AbstractRunSiteRecoveryAction {
	@Autowired
	protected GenericResolver gr;

	@Autowired
	@Qualifier("AlerterJobs")
	protected Alerter alerter;

	public abstract RunSiteRecoveryActionResponse run(RunSiteRecoveryActionRequest request) throws Exception;

	protected boolean isStopped(RunSiteRecoveryActionRequest request) {
		return request.getStopListener() != null && request.getStopListener().isStopped();
	}

	protected StopListener createStopListener(RunSiteRecoveryActionRequest request) {
		// Lets nested calls poll for a stop without knowing the request. The lambda rereads the
		// request's listener on every call, so a missing listener reads as never stopped.
		return () -> isStopped(request);
	}

	protected void reportProgress(RunSiteRecoveryActionRequest request, int progress) {
		if (request.getProgressListener() != null) {
			request.getProgressListener().accept(progress);
		}
	}

	protected RunSiteRecoveryActionResponse handleSucceededAction(RunSiteRecoveryActionRequest request) {
		return new RunSiteRecoveryActionResponse(RunSiteRecoveryActionResponse.STATE.SUCCEEDED, null);
	}

	protected RunSiteRecoveryActionResponse handleStoppedAction(RunSiteRecoveryActionRequest request) {
		return new RunSiteRecoveryActionResponse(RunSiteRecoveryActionResponse.STATE.STOPPED, null);
	}

	protected RunSiteRecoveryActionResponse handleFailedAction(RunSiteRecoveryActionRequest request, AbstractJobEvent event)
	throws SiteRecoveryActionExecutionServiceException {
		// Raises the failure event as a job alarm before building the response. If alerting
		// throws, the exception propagates and no response is returned.
		alerter.alarmError(EventConstants.SOURCE.JOB, event);
		return new RunSiteRecoveryActionResponse(RunSiteRecoveryActionResponse.STATE.FAILED, event);
	}
}
