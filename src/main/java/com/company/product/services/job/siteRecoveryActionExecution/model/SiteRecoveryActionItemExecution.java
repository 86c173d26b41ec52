/*
 * JPA entity with one row per action run, linked to its execution only through the plain
 * jobExecutionId column.
 */
package com.company.product.services.job.siteRecoveryActionExecution.model;

import jakarta.persistence.*;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/** The run of one site recovery action within an execution. */
@Entity
@Table(name = "SiteRecoveryActionItemExecutions")
@Getter
@Setter
@Accessors(chain = true)
public class SiteRecoveryActionItemExecution {

	public enum STATE {
		WAITING, RUNNING, SUCCEEDED, FAILED, STOPPED
	}

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;
	private Long jobExecutionId;
	private String name;
	/**
	 * Stored by enum name, so renaming a constant breaks existing rows, while reordering the
	 * constants is harmless.
	 */
	@Enumerated(EnumType.STRING)
	private STATE state;
}
