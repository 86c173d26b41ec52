/*
 * Base for job actions that gives each subclass the Spring-injected Alerter bean registered under
 * the qualifier AlerterJobs.
 */
package com.company.product.services.job.run.processing.action.job;

import com.company.product.services.util.logging.Alerter;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

public abstract class AbstractJobAction {
	@Autowired
	@Qualifier("AlerterJobs")
	protected Alerter alerter;
}
