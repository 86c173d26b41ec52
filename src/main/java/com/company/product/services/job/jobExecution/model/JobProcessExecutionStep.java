package com.company.product.services.job.jobExecution.model;

import jakarta.persistence.*;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.joda.time.DateTime;

/** A job-level step of an execution, such as applying the save slot after the objects. */
@Entity
@Table(name = "JobProcessExecutionSteps")
@Getter
@Setter
@Accessors(chain = true)
public class JobProcessExecutionStep {

	public enum STATE {
		RUNNING, SUCCEEDED, SKIPPED, FAILED, STOPPED
	}

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;
	private Long jobExecutionId;
	@Enumerated(EnumType.STRING)
	private JobProcessLogicalStep.STEP step;
	@Enumerated(EnumType.STRING)
	private STATE state;
	private DateTime started;
	private DateTime finished;
}
