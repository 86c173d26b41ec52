/*
 * Enumerates the kinds of source an event can come from.
 */
package com.company.product.services.event;

public class EventConstants {
	public enum SOURCE {
		JOB,
		JOB_EXECUTION,
		SETTINGS,
		SUPPORT
	}
}
