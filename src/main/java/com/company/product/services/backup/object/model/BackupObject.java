/*
 * Maps a row of the BackupObject table; the repository is a lazy many-to-one through the
 * repositoryId column, and both enums are stored by constant name.
 */
package com.company.product.services.backup.object.model;

import com.company.product.constants.CommonConstants;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.model.Identifiable;

import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.Lob;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;
import lombok.Getter;
import lombok.Setter;

/** The backups of one source item kept in a repository. */
@Entity
@Table(name = "BackupObject")
@Getter
@Setter
public class BackupObject implements Identifiable {
	public enum SOURCE_TYPE {
		VM, VAPP
	}

	/**
	 * Assigned by the database identity column on insert, so it is null until persisted;
	 * GenericResolver.save uses that to choose persist over merge.
	 */
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;
	private String name;
	private String jobUuid;
	/**
	 * Loaded lazily: reading it after the loading session has closed needs the proxy initialized
	 * first or the object reattached.
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "repositoryId")
	private BackupRepository repository;
	/**
	 * Stored as the constant name, so renaming a constant leaves existing rows unreadable.
	 */
	@Enumerated(EnumType.STRING)
	private CommonConstants.HvType hvType;
	@Enumerated(EnumType.STRING)
	private SOURCE_TYPE sourceType;
	/** JSON of the hypervisor-side description kept with the backup (for vCloud a VmMetadata). */
	@Lob
	private String vmMetadata;
}
