/*
 * Entity in table JobObjects for one source object of a job, adding a target vApp vid and a
 * real-time session id; saveJob finds them by source vid.
 */
package com.company.product.services.job.management.core.model;

import jakarta.persistence.Entity;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import lombok.Getter;
import lombok.Setter;

@Entity
@Table(name = "JobObjects")
@Getter
@Setter
public class JobObject extends SourceObject {
	@ManyToOne
	@JoinColumn(name = "jobId")
	private Job job;
	private String targetVappVid;
	private String realtimeSessionId;
}
