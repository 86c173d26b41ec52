/*
 * Converts between inventory items and vids using an ordered table that maps type names to class
 * names resolved by reflection. Entities that match no table entry are written under their own
 * class name. Reading a vid splits it at its last colon.
 */
package com.company.product.services.inventory.core.type;

import com.company.product.services.core.model.Identifiable;

import java.util.LinkedHashMap;
import java.util.Map;

import org.hibernate.Hibernate;

/**
 * Builds and reads vids, the "TYPE:id" references to inventory items. A known type is named by
 * its constant; any other entity by its class name.
 */
public class InventoryTypeService {
	private static final String SEPARATOR = ":";
	private static final String VM = "VM";
	private static final String BACKUP = "BACKUP";
	/**
	 * Order matters: toVid takes the first entry whose class matches, so a class fitting two
	 * entries gets the earlier name.
	 */
	private static final Map<String, String> TYPES = new LinkedHashMap<>();

	static {
		TYPES.put(VM, "com.company.product.services.hypervisor.interfaces.VirtualMachine");
		TYPES.put(BACKUP, "com.company.product.services.backup.object.model.BackupObject");
		TYPES.put("SAVEPOINT", "com.company.product.services.savepoint.core.model.Savepoint");
		TYPES.put("OFFICE365_DISCOVERY_ITEM", "com.company.product.hypervisors.office365.discovery.core.model.Office365DiscoveryItem");
	}

	public static String toVid(Enum<?> type, Long id) {
		return type.name() + SEPARATOR + id;
	}

	public static String toVid(Identifiable item) {
		// Unwraps a Hibernate proxy so the entity's real class, not the proxy subclass, is
		// matched.
		Class<?> itemClass = Hibernate.getClass(item);
		String type = itemClass.getName();
		for (Map.Entry<String, String> entry : TYPES.entrySet()) {
			// Resolved on every call; a class missing from the classpath is skipped.
			Class<?> known = classOf(entry.getValue());
			if (known != null && known.isAssignableFrom(itemClass)) {
				type = entry.getKey();
				break;
			}
		}
		return type + SEPARATOR + item.getId();
	}

	public static TypeInfo getTypeInfoFromVid(String vid) {
		// A vid without a colon makes substring throw StringIndexOutOfBoundsException.
		return new TypeInfo(vid.substring(0, vid.lastIndexOf(SEPARATOR)));
	}

	public static Long getIdFromVid(String vid) {
		return Long.valueOf(vid.substring(vid.lastIndexOf(SEPARATOR) + 1));
	}

	/** The class of the items the vid refers to. */
	public static Class<?> getClassFromVid(String vid) {
		String type = getTypeInfoFromVid(vid).getTypeName();
		// A table name maps to its class name, and any other text is loaded as a class name
		// itself, matching what toVid writes for unlisted entities; "VM:7" loads VirtualMachine.
		Class<?> typeClass = classOf(TYPES.getOrDefault(type, type));
		if (typeClass == null) {
			throw new IllegalArgumentException("unknown inventory type: " + vid);
		}
		return typeClass;
	}

	public static boolean isVm(String vid) {
		return VM.equals(getTypeInfoFromVid(vid).getTypeName());
	}

	public static boolean isBackup(String vid) {
		return BACKUP.equals(getTypeInfoFromVid(vid).getTypeName());
	}

	private static Class<?> classOf(String name) {
		try {
			return Class.forName(name);
		} catch (ClassNotFoundException e) {
			return null;
		}
	}
}
