/*
 * Runs HQL queries over job executions through Hibernate's current session, binding every value as
 * a named parameter. Each public method hands its query to session(). That helper joins a
 * transaction already active on the thread, or otherwise opens one just for that call, so callers
 * need no transaction of their own. Most queries build on the shared prefix that selects one job's
 * executions and sort newest first. Several add the id as a tiebreaker where times can be equal.
 */
package com.company.product.services.job.jobExecution;

import com.company.product.services.job.jobExecution.dto.JobExecutionInfo;
import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.management.core.model.Job;

import java.util.List;
import java.util.function.Function;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionSynchronizationManager;
import org.springframework.transaction.support.TransactionTemplate;

/** Queries on job executions; every value goes in as a query parameter. */
@Repository
public class JobExecutionDao {
	/**
	 * Shared HQL prefix; every query built on it must still bind the job parameter.
	 */
	private static final String E = "from JobExecution e where e.job = :job";
	@Autowired
	private SessionFactory sessionFactory;
	@Autowired
	private PlatformTransactionManager transactionManager;

	/**
	 * getCurrentSession needs a bound transaction. Without one, the work runs inside a
	 * TransactionTemplate, which commits when the call returns, and the result is passed back out
	 * of the template.
	 */
	private <T> T session(Function<Session, T> work) {
		if (TransactionSynchronizationManager.isActualTransactionActive()) {
			return work.apply(sessionFactory.getCurrentSession());
		}
		return new TransactionTemplate(transactionManager).execute(status -> work.apply(sessionFactory.getCurrentSession()));
	}

	public List<JobExecution> getLatestExecutionsOrderByFinished(Job job, int max) {
		// "nulls first" puts executions with no finish time ahead of all finished ones. Equal
		// finish times fall back to the higher id.
		return session(s -> s.createQuery(E + " order by e.finished desc nulls first, e.id desc", JobExecution.class)
				.setParameter("job", job).setMaxResults(max).list());
	}

	public List<JobExecution> getLatestExecutionsWithoutSkipped(Job job, int max) {
		return session(s -> s.createQuery(E + " and e.state <> :skipped order by e.started desc, e.id desc", JobExecution.class)
				.setParameter("job", job).setParameter("skipped", JobExecution.STATE.SKIPPED).setMaxResults(max).list());
	}

	public JobExecution getLastFailedExecutionInRange(Job job, DateTime start, DateTime finish) {
		List<JobExecution> list = getFailedExecutionsInRange(job, start, finish);
		// The list is sorted by start descending, so the first element is the latest failed start
		// in the range. Returns null when there is none; the whole failed list is loaded either
		// way.
		return list.isEmpty() ? null : list.get(0);
	}

	public List<JobExecution> getFailedExecutionsInRange(Job job, DateTime start, DateTime finish) {
		// Both range bounds are inclusive.
		return session(s -> s.createQuery(E + " and e.state = :state and e.started >= :start and e.started <= :finish order by e.started desc, e.id desc", JobExecution.class)
				.setParameter("job", job).setParameter("state", JobExecution.STATE.FAILED)
				.setParameter("start", start).setParameter("finish", finish).list());
	}

	/**
	 * Spans every job, unlike the prefix-based queries.
	 */
	public List<JobExecution> getFinishedExecutions(DateTime start, DateTime finish, int max) {
		return session(s -> s.createQuery("from JobExecution e where e.finished >= :start and e.finished <= :finish order by e.finished desc", JobExecution.class)
				.setParameter("start", start).setParameter("finish", finish).setMaxResults(max).list());
	}

	public List<JobExecution> getRunningExecutions(int max) {
		return session(s -> s.createQuery("from JobExecution e where e.state = :state order by e.started desc", JobExecution.class)
				.setParameter("state", JobExecution.STATE.RUNNING).setMaxResults(max).list());
	}

	public List<JobExecution> getSucceededExecutions(Job job, int max) {
		return session(s -> s.createQuery(E + " and e.state = :state order by e.started desc", JobExecution.class)
				.setParameter("job", job).setParameter("state", JobExecution.STATE.SUCCEEDED).setMaxResults(max).list());
	}

	public List<JobExecution> get(Job job, DateTime start, DateTime finish) {
		return session(s -> s.createQuery(E + " and e.started >= :start and e.started <= :finish order by e.started", JobExecution.class)
				.setParameter("job", job).setParameter("start", start).setParameter("finish", finish).list());
	}

	/**
	 * Returns only start times, in ascending order. The states list is expanded into the
	 * in-clause.
	 */
	public List<DateTime> getDates(Job job, DateTime start, DateTime finish, List<JobExecution.STATE> states) {
		return session(s -> s.createQuery("select e.started " + E + " and e.started >= :start and e.started <= :finish and e.state in (:states) order by e.started", DateTime.class)
				.setParameter("job", job).setParameter("start", start).setParameter("finish", finish)
				.setParameterList("states", states).list());
	}

	/** One row per job and state: the latest start of the job's executions in that state. */
	public List<JobExecutionInfo> getLatestExecutionStatus() {
		// Each row arrives as an Object[] of job, state and latest start, in select order, and is
		// cast into the three-argument JobExecutionInfo constructor. A job with executions in
		// three states yields three rows.
		return session(s -> s.createQuery("select e.job, e.state, max(e.started) from JobExecution e group by e.job, e.state", Object[].class)
				.list().stream().map(r -> new JobExecutionInfo((Job) r[0], (JobExecution.STATE) r[1], (DateTime) r[2])).toList());
	}

	public JobExecution getLastExecutionByStates(Job job, List<JobExecution.STATE> states) {
		// The result is limited to one row, so uniqueResult returns the newest execution in one of
		// the given states, or null when none matches.
		return session(s -> s.createQuery(E + " and e.state in (:states) order by e.started desc, e.id desc", JobExecution.class)
				.setParameter("job", job).setParameterList("states", states).setMaxResults(1).uniqueResult());
	}

	/** Finished executions of the job that started at or after the given time, newest first. */
	public List<JobExecution> getAllFinishedExecutionsByJob(Job job, DateTime from) {
		// Executions still without a finish time are left out, even when they started after from.
		return session(s -> s.createQuery(E + " and e.finished is not null and e.started >= :from order by e.started desc", JobExecution.class)
				.setParameter("job", job).setParameter("from", from).list());
	}

	public List<Long> getFinishedExecutionIds(Long jobId) {
		// Matches by job id rather than by a Job entity, and returns the ids in ascending order.
		return session(s -> s.createQuery("select e.id from JobExecution e where e.job.id = :jobId and e.finished is not null order by e.id", Long.class)
				.setParameter("jobId", jobId).list());
	}

	public Long getRunningJobExecutionId(Long jobId) {
		// When several executions of the job are RUNNING, the highest id wins; returns null when
		// none is running.
		return session(s -> s.createQuery("select e.id from JobExecution e where e.job.id = :jobId and e.state = :state order by e.id desc", Long.class)
				.setParameter("jobId", jobId).setParameter("state", JobExecution.STATE.RUNNING).setMaxResults(1).uniqueResult());
	}
}
