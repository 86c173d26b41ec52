package com.company.product.services.job.management.core.model;

import com.company.product.services.core.model.Identifiable;

import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.MappedSuperclass;

import lombok.Getter;
import lombok.Setter;

/** What a job runs on: the job's own objects and the child objects found under them. */
@MappedSuperclass
@Getter
@Setter
public abstract class SourceObject implements Identifiable {
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;
	private String sourceVid;
	private String targetName;
	private String targetVid;
	private String targetStorageVid;
	private String targetLuVid;

	/**
	 * Makes edits made to the object while it was in use take effect. A source object stages none
	 * of its own fields, so there is nothing to move here; a subclass that stages edits overrides it.
	 */
	public void applyEditChanges() {
	}
}
