/*
 * Changes the stored site recovery action runs of one job execution in bulk, using mutation
 * queries in the current Hibernate session. The class-level Transactional annotation makes each
 * method run inside a Spring transaction. Both queries match rows by the execution's id and
 * discard the affected-row count.
 */
package com.company.product.services.job.siteRecoveryActionExecution;

import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.siteRecoveryActionExecution.model.SiteRecoveryActionItemExecution;

import java.util.List;

import org.hibernate.SessionFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/** The site recovery action runs recorded for executions. */
@Service
@Transactional
public class SiteRecoveryActionExecutionService {
	@Autowired
	private SessionFactory sessionFactory;

	public void removeByJobExecution(JobExecution jobExecution) {
		// Removes every run row of the execution in a single statement, without loading the
		// entities first.
		sessionFactory.getCurrentSession().createMutationQuery("DELETE FROM SiteRecoveryActionItemExecution a WHERE a.jobExecutionId = :id")
				.setParameter("id", jobExecution.getId()).executeUpdate();
	}

	/** Actions still waiting or running take the given state. */
	public void updateActionExecutionStateOnJobExecutionStoppedOrFailed(JobExecution jobExecution, SiteRecoveryActionItemExecution.STATE state) {
		// For example, with state STOPPED a RUNNING row becomes STOPPED, while a SUCCEEDED row is
		// left unchanged.
		sessionFactory.getCurrentSession().createMutationQuery("UPDATE SiteRecoveryActionItemExecution a SET a.state = :state"
				+ " WHERE a.jobExecutionId = :id AND a.state IN (:open)").setParameter("state", state).setParameter("id", jobExecution.getId())
				.setParameter("open", List.of(SiteRecoveryActionItemExecution.STATE.WAITING, SiteRecoveryActionItemExecution.STATE.RUNNING))
				.executeUpdate();
	}
}
