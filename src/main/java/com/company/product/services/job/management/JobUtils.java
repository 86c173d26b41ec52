package com.company.product.services.job.management;

import com.company.product.services.i18n.Lang;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobScheduleProperties;

public class JobUtils {

	/** What a job does, as events name it: its type, or a copy to tape. */
	public enum EVENT_ACTIVITY {
		BACKUP, REPLICA, BACKUP_COPY, BACKUP_COPY_TO_TAPE, RECOVERY_VMS, RECOVERY_VMS_FROM_TAPE, RECOVERY_BACKUPS_FROM_TAPE,
		REAL_TIME_REPLICATION, FLASH_BOOT, SITE_RECOVERY
	}

	public static String renderJobScheduleName(JobScheduleProperties schedule) {
		return schedule == null ? Lang.get("services.job.schedule.manual") : schedule.getName();
	}

	public static EVENT_ACTIVITY toEventActivity(Job.TYPE type, Job.TARGET_STORAGE_TYPE targetStorageType) {
		if (type == Job.TYPE.BACKUP_COPY && targetStorageType == Job.TARGET_STORAGE_TYPE.TAPE) {
			return EVENT_ACTIVITY.BACKUP_COPY_TO_TAPE;
		}
		return EVENT_ACTIVITY.valueOf(type.name());
	}

	/**
	 * The flash-boot VMs of the job that still run from a backup. Flash boot runs VMs on hypervisor hosts, and none is
	 * reachable from this machine, so no such VM is found running.
	 */
	public static int countFlashBootRunningVm(Job job) {
		return 0;
	}
}
