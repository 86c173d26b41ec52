package com.company.product.services.job.jobStatistics;

import com.company.product.services.job.management.core.model.Job;

import org.hibernate.SessionFactory;
import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/** The run statistics kept on each job. */
@Service
@Transactional
public class JobStatisticsService {
	@Autowired
	private SessionFactory sessionFactory;

	/** A run that ended without its runner still counts as a run of the job. */
	public void addFailedJobRunInfo(Job job, boolean scheduledRun, DateTime started, DateTime finished) {
		Job local = sessionFactory.getCurrentSession().get(Job.class, job.getId());
		local.getStatistics().setRunCount(local.getStatistics().getRunCount() + 1);
	}
}
