/*
 * Holds the parameters of one job run request as a mutable bean. Lombok generates a getter and a
 * setter for every field, and the chain accessors make each setter return the task itself, so a
 * caller can build one as new JobRunTask().setType(...).setJob(...). The nested enums give the
 * allowed values of the option fields. Any field left unset stays null, or false for the boolean
 * flags.
 */
package com.company.product.services.job.run.jobRunner.thread.tasks;

import com.company.product.services.authentication.model.AccountInfo;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.scheduling.JobScheduleConstants;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.joda.time.DateTime;

/** One item of the run queue: run a job, or end the worker that takes it. Enum names match JobExecution's. */
@Getter
@Setter
@Accessors(chain = true)
public class JobRunTask {

	public enum TYPE {
		RUN, SHUTDOWN
	}

	public enum RUN_TYPE {
		ALL, SELECTED
	}

	public enum BACKUP_TYPE {
		INCREMENTAL, FULL
	}

	public enum FULL_BACKUP_MODE {
		ACTIVE, SYNTHETIC
	}

	public enum SITE_RECOVERY_RUN_TYPE {
		TEST, PRODUCTION
	}

	public enum RECOVERY_TIME_OBJECTIVE_TYPE {
		MINUTES, HOURS
	}

	public enum FAILOVER_TYPE {
		PLANNED, EMERGENCY
	}

	public enum STOP_TYPE {
		ALL, SELECTED
	}

	public enum STOP_REASON {
		USER, TENANT_DISABLE, PRODUCT_SHUTDOWN
	}

	private TYPE type;
	private Job job;
	private DateTime deadline;
	private AccountInfo accountInfo;
	private AccountInfo initiatedByInfo;
	private boolean scheduled;
	private RUN_TYPE runType;
	private String[] sourceVids;
	private BACKUP_TYPE backupType;
	private FULL_BACKUP_MODE fullBackupMode;
	private SITE_RECOVERY_RUN_TYPE siteRecoveryRunType;
	private RECOVERY_TIME_OBJECTIVE_TYPE recoveryTimeObjectiveType;
	/**
	 * Boxed Integer, so it stays null until set, where a primitive would silently default to 0.
	 */
	private Integer recoveryTimeObjective;
	private FAILOVER_TYPE failoverType;
	private Long jobScheduleId;
	private boolean useLastRunSavepointRetentionSetting;
	private Integer customKeepSavepointCount;
	private JobScheduleConstants.CustomKeepSavepointType customKeepSavepointType;
	private boolean resume;
}
