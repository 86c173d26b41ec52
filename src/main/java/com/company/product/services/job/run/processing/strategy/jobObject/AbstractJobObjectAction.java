/*
 * Base for job object actions that supplies injected GenericResolver and job Alerter beans, plus
 * helpers to reject job types a subclass does not support and to render a job for events.
 */
package com.company.product.services.job.run.processing.strategy.jobObject;

import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.i18n.Lang;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.util.logging.Alerter;

import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

public abstract class AbstractJobObjectAction {
	@Autowired
	protected GenericResolver gr;

	@Autowired
	@Qualifier("AlerterJobs")
	protected Alerter alerter;

	protected void assertSupportedJob(Job job, Set<Job.TYPE> supported) {
		// A job whose type is absent from supported gets a FeatureNotSupportedException whose
		// localised message names the concrete subclass and the job type. An empty set rejects
		// every job.
		if (!supported.contains(job.getType())) {
			throw new FeatureNotSupportedException(Lang.get("services.job.action.unsupported", getClass().getSimpleName(), job.getType()));
		}
	}

	/** The job as events name it: its type and name. */
	protected String describe(Job job) {
		return Lang.get("services.job.describe", job.getType(), job.getName());
	}
}
