/*
 * Immutable set of run options for one job run, filled by a single all-arguments constructor. The
 * constructor's parameters follow the field order below, so adding or moving a field changes every
 * call site.
 */
package com.company.product.services.job.jobExecution.call;

import com.company.product.services.authentication.model.AccountInfo;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.scheduling.JobScheduleConstants;
import com.company.product.services.job.run.jobRunner.thread.tasks.JobRunTask;

import lombok.AllArgsConstructor;
import lombok.Getter;

import org.joda.time.DateTime;

/** A request to run a job: who asks, what to run and how; queueJobRun turns it into a RUN task. */
@Getter
@AllArgsConstructor
public class QueueJobRunRequest {
	private final Job job;
	private final AccountInfo account;
	private final AccountInfo initiatedBy;
	private final DateTime deadline;
	private final boolean scheduled;
	private final JobRunTask.RUN_TYPE runType;
	/**
	 * The getter returns this same array, so a caller can change its contents.
	 */
	private final String[] sourceVids;
	private final JobRunTask.BACKUP_TYPE backupType;
	private final JobRunTask.FULL_BACKUP_MODE fullBackupMode;
	private final JobRunTask.SITE_RECOVERY_RUN_TYPE siteRecoveryRunType;
	private final JobRunTask.RECOVERY_TIME_OBJECTIVE_TYPE recoveryTimeObjectiveType;
	private final Integer recoveryTimeObjective;
	private final JobRunTask.FAILOVER_TYPE failoverType;
	private final Long jobScheduleId;
	/**
	 * Boxed, so it can be null when no custom count is given.
	 */
	private final Integer customKeepSavepointCount;
	private final JobScheduleConstants.CustomKeepSavepointType customKeepSavepointType;
	private final boolean useLastRunSavepointRetentionSetting;
	private final boolean resume;
}
