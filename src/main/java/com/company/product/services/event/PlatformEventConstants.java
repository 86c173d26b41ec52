/*
 * The three severity levels an event or alarm record can carry.
 */
package com.company.product.services.event;

public class PlatformEventConstants {
	public enum SEVERITY {
		INFO,
		WARNING,
		ERROR
	}
}
