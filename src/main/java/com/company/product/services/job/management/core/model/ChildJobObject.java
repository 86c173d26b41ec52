/*
 * Entity in table ChildJobObjects for a source object under a job; it links to that job and,
 * possibly null, to the job object it runs after.
 */
package com.company.product.services.job.management.core.model;

import jakarta.persistence.Entity;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import lombok.Getter;
import lombok.Setter;

@Entity
@Table(name = "ChildJobObjects")
@Getter
@Setter
public class ChildJobObject extends SourceObject {
	@ManyToOne
	@JoinColumn(name = "parentJobId")
	private Job parentJob;
	@ManyToOne
	@JoinColumn(name = "parentJobObjectId")
	private JobObject parentJobObject;
}
