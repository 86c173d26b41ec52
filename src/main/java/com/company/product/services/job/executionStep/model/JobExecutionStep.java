package com.company.product.services.job.executionStep.model;

import com.company.product.services.job.jobExecution.model.JobExecution;

import jakarta.persistence.*;

import lombok.Getter;
import lombok.Setter;

@Entity
@Table(name = "JobExecutionSteps")
@Getter
@Setter
public class JobExecutionStep {

	public enum STATE {
		SUCCEEDED, FAILED, SKIPPED, STOPPED, WAITING, RUNNING;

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
	private String sourceVid;
	@Enumerated(EnumType.STRING)
	private STATE state;
}
