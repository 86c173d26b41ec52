/*
 * Entity in table JobContainers mapping a source vid to a target vid for one job, which owns it
 * through its cascading, orphan-removing containers list.
 */
package com.company.product.services.job.management.core.model;

import com.company.product.services.core.model.Identifiable;

import jakarta.persistence.*;

import lombok.Getter;
import lombok.Setter;

@Entity
@Table(name = "JobContainers")
@Getter
@Setter
public class JobContainer implements Identifiable {
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;
	@ManyToOne
	@JoinColumn(name = "jobId")
	private Job job;
	private String sourceVid;
	private String targetVid;
}
