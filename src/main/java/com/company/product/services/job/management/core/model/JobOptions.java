/*
 * Embedded in Job; its priority is set by saveJob and read by the priority-edited alarm.
 */
package com.company.product.services.job.management.core.model;

import jakarta.persistence.Embeddable;

import lombok.Getter;
import lombok.Setter;

@Embeddable
@Getter
@Setter
public class JobOptions {
	private Integer jobPriority;
	private String recoveryTimeObjectiveType;
	private Integer recoveryTimeObjective;
}
