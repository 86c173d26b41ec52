/*
 * Holds the two ways a custom savepoint retention is counted: by count or by days.
 */
package com.company.product.services.job.management.core.scheduling;

public class JobScheduleConstants {
	public enum CustomKeepSavepointType {
		COUNT, DAYS
	}
}
