/*
 * Holds a job together with one of its enabled schedule rows that has a next run; Lombok adds the
 * getters and the two-argument constructor.
 */
package com.company.product.services.job.management.core.call;

import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobScheduleProperties;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class NextTriggeredRunInfo {
	private final Job job;
	private final JobScheduleProperties jobScheduleProperties;
}
