/*
 * Maps one job run to the JobExecutions table: its job, lifecycle times, state, run options and an
 * eagerly loaded summary. Because of CascadeType.ALL, the summary is persisted, merged and removed
 * along with the execution. Enums are stored by name, so renaming a constant breaks rows already
 * stored. The source vids pass through a converter into one text column.
 */
package com.company.product.services.job.jobExecution.model;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.scheduling.JobScheduleConstants;

import jakarta.persistence.*;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.joda.time.DateTime;

/** One run of a job: CREATED, then RUNNING, then a terminal state, with its summary. */
@Entity
@Table(name = "JobExecutions")
@Getter
@Setter
@Accessors(chain = true)
public class JobExecution implements Identifiable {

	public enum STATE {
		CREATED, RUNNING, SUCCEEDED, FAILED, STOPPED, SKIPPED;

		/**
		 * CREATED and RUNNING are the only non-terminal states, and a null state is not terminal.
		 */
		public static boolean isTerminal(STATE state) {
			return state == SUCCEEDED || state == FAILED || state == STOPPED || state == SKIPPED;
		}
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

	/** Source vids are kept in one column, separated by new lines. */
	@Converter
	public static class VidsConverter implements AttributeConverter<String[], String> {
		@Override
		public String convertToDatabaseColumn(String[] vids) {
			// Vids must not contain a newline, or they read back split into several.
			return vids == null ? null : String.join("\n", vids);
		}

		@Override
		public String[] convertToEntityAttribute(String column) {
			// split drops trailing empty strings, so ["a", ""], stored as "a\n", reads back as
			// ["a"].
			return column == null ? null : column.split("\n");
		}
	}

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;
	private String name;
	private String uuid;
	private DateTime added;
	private DateTime started;
	private DateTime finished;
	@Enumerated(EnumType.STRING)
	private STATE state;
	@ManyToOne
	@JoinColumn(name = "jobId")
	private Job job;
	/**
	 * EAGER loads the summary along with every execution query, including the DAO's list queries.
	 */
	@OneToOne(cascade = CascadeType.ALL, fetch = FetchType.EAGER)
	@JoinColumn(name = "summaryId")
	private JobExecutionSummary summary;
	@Enumerated(EnumType.STRING)
	private RUN_TYPE runType;
	@Convert(converter = VidsConverter.class)
	@Column(length = 4000)
	private String[] sourceVids;
	@Enumerated(EnumType.STRING)
	private BACKUP_TYPE backupType;
	@Enumerated(EnumType.STRING)
	private FULL_BACKUP_MODE fullBackupMode;
	@Enumerated(EnumType.STRING)
	private SITE_RECOVERY_RUN_TYPE siteRecoveryRunType;
	@Enumerated(EnumType.STRING)
	private RECOVERY_TIME_OBJECTIVE_TYPE recoveryTimeObjectiveType;
	private Integer recoveryTimeObjective;
	@Enumerated(EnumType.STRING)
	private FAILOVER_TYPE failoverType;
	/**
	 * Primitive, so it reads false when not set; isResume is a Boolean and can be null.
	 */
	private boolean useLastRunSavepointRetentionSetting;
	private Integer customKeepSavepointCount;
	@Enumerated(EnumType.STRING)
	private JobScheduleConstants.CustomKeepSavepointType customKeepSavepointType;
	private Long jobExecutionScheduleId;
	private Integer jobPriority;
	private Boolean isResume;
	private Long stoppedByUserId;
}
