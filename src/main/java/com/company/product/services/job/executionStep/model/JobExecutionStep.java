/*
 * Persists the run of one source object inside a job execution, linked to both the execution and
 * the job. Each step has its own state, a separate logical-step state, progress and transfer
 * counters, and both states are stored by name.
 */
package com.company.product.services.job.executionStep.model;

import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.management.core.model.Job;

import jakarta.persistence.*;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.joda.time.DateTime;

/** The run of one source object within an execution. */
@Entity
@Table(name = "JobExecutionSteps")
@Getter
@Setter
@Accessors(chain = true)
public class JobExecutionStep {

	public enum STATE {
		SUCCEEDED, FAILED, SKIPPED, STOPPED, WAITING, RUNNING;

		/**
		 * WAITING and RUNNING are the only non-terminal states; the step service closes the steps
		 * for which this returns false.
		 */
		public boolean isTerminal() {
			return this != WAITING && this != RUNNING;
		}
	}

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;
	@ManyToOne
	@JoinColumn(name = "jobExecutionId")
	private JobExecution jobExecution;
	@ManyToOne
	@JoinColumn(name = "jobId")
	private Job job;
	/**
	 * For each step it closes, the step service returns this value keyed by the step id.
	 */
	private String sourceVid;
	@Enumerated(EnumType.STRING)
	private STATE state;
	@Enumerated(EnumType.STRING)
	private LogicalStep.STATE logicalStepState;
	private Integer progress;
	private Long processedItem;
	private Long newProcessedItem;
	private Long speed;
	private Long dataTransferred;
	private Long dataTransferredLastRetry;
	private Long dataTransferredUncompressed;
	private Long dataTransferredUncompressedLastRetry;
	private Long bandwidthLimit;
	private Long duration;
	private DateTime started;
	private DateTime finished;
	private Long scheduleId;
}
