/*
 * Entity in table JobScheduleProperties for one schedule of a job. Only enabled rows are queried;
 * JobSchedulingService.scheduleRuns picks rows whose nextTriggeredRun is set, and triggeredByJob
 * links the schedule to another job.
 */
package com.company.product.services.job.management.core.model;

import jakarta.persistence.*;

import java.util.Date;

import lombok.Getter;
import lombok.Setter;

@Entity
@Table(name = "JobScheduleProperties")
@Getter
@Setter
public class JobScheduleProperties {
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;
	@ManyToOne
	@JoinColumn(name = "jobId")
	private Job job;
	private String name;
	private boolean enabled;
	private Integer keepImmutableSavepointCount = 0;
	@ManyToOne
	@JoinColumn(name = "triggeredByJobId")
	private Job triggeredByJob;
	private Date nextTriggeredRun;
}
