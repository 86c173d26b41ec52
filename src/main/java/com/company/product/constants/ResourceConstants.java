/*
 * Kinds of resource a recovery request can point at: a VM, a backup or an Office 365 discovery
 * item.
 */
package com.company.product.constants;

public class ResourceConstants {
	public enum TYPE {
		VM,
		BACKUP,
		OFFICE365_DISCOVERY_ITEM
	}
}
