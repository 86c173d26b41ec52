/*
 * Entity in table Jobs for one job: its kind, hypervisor type, run status, enabling and licensing
 * flags, options, run count, group, and the objects and containers it owns. Enum columns store
 * constant names, so renaming a constant breaks stored rows. Objects and containers cascade from
 * the job, are deleted when removed from its lists, and load ordered by id.
 */
package com.company.product.services.job.management.core.model;

import com.company.product.constants.CommonConstants;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.group.group.model.Group;

import jakarta.persistence.*;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

import org.joda.time.DateTime;

@Entity
@Table(name = "Jobs")
@Getter
@Setter
public class Job implements Identifiable {

	public enum TYPE {
		BACKUP, REPLICA, BACKUP_COPY, RECOVERY_VMS, RECOVERY_VMS_FROM_TAPE, RECOVERY_BACKUPS_FROM_TAPE, REAL_TIME_REPLICATION, FLASH_BOOT, SITE_RECOVERY
	}

	public enum STATUS {
		OK, RUNNING, FAILED
	}

	public enum DISABLE_REASON {
		USER, TENANT_DISABLE, TENANT_ENABLE
	}

	public enum TARGET_STORAGE_TYPE {
		REPOSITORY, TAPE
	}

	@Embeddable
	@Getter
	@Setter
	public static class Statistics {
		private Integer runCount = 0;
	}

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;
	private String uuid;
	private String name;
	@Enumerated(EnumType.STRING)
	private TYPE type;
	@Enumerated(EnumType.STRING)
	private CommonConstants.HvType hvType;
	@Enumerated(EnumType.STRING)
	private STATUS status;
	@Enumerated(EnumType.STRING)
	private TARGET_STORAGE_TYPE targetStorageType;
	private Boolean enabledState = true;
	@Enumerated(EnumType.STRING)
	private DISABLE_REASON disableReason;
	private Boolean licensed = true;
	/**
	 * Set by JobService.setEnabledState, and true only after a disable for TENANT_DISABLE.
	 */
	private Boolean mustBeEnabled = false;
	private DateTime viewed;
	@Embedded
	private JobOptions jobOptions;
	@Embedded
	private Statistics statistics = new Statistics();
	@ManyToOne
	@JoinColumn(name = "groupId")
	private Group group;
	@OneToMany(mappedBy = "job", cascade = CascadeType.ALL, orphanRemoval = true)
	@OrderBy("id")
	private List<JobObject> objects = new ArrayList<>();
	@OneToMany(mappedBy = "job", cascade = CascadeType.ALL, orphanRemoval = true)
	@OrderBy("id")
	private List<JobContainer> containers = new ArrayList<>();

	/**
	 * Both flags must be TRUE, so a null enabledState or licensed means the job is not enabled for
	 * processing.
	 */
	public Boolean getEnabledForProcessing() {
		return Boolean.TRUE.equals(enabledState) && Boolean.TRUE.equals(licensed);
	}

	public boolean isSiteRecovery() {
		return type == TYPE.SITE_RECOVERY;
	}
}
