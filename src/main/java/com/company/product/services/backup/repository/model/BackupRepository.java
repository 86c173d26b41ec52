/*
 * JPA entity for the BackupRepositories table; its TYPE picks the licence property that
 * BackupService checks.
 */
package com.company.product.services.backup.repository.model;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.hypervisor.interfaces.storage.StorageType;

import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;
import lombok.Getter;
import lombok.Setter;

/** A backup repository; a federated one spreads its backups over the external repositories assigned to it. */
@Entity
@Table(name = "BackupRepositories")
@Getter
@Setter
public class BackupRepository implements Identifiable, StorageType {
	/**
	 * Each constant must have a case in BackupService.checkRepositoryLicense, whose switch groups
	 * them as local or NAS, public cloud and federated.
	 */
	public enum TYPE {
		LOCAL, NFS, CIFS, AMAZON_S3, AMAZON_EBS, AZURE_BLOB, FEDERATED
	}

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;
	private String name;
	/**
	 * Stored by constant name, so renaming a constant breaks existing rows.
	 */
	@Enumerated(EnumType.STRING)
	private TYPE type;
	private boolean federatedRepository;
}
