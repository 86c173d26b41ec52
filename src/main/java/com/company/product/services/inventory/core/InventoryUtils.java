/*
 * Looks up inventory items by vid, splitting it into class and id through InventoryTypeService.
 */
package com.company.product.services.inventory.core;

import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.inventory.core.type.InventoryTypeService;

public class InventoryUtils {
	/** The item the vid refers to, or null when there is none. */
	@SuppressWarnings("unchecked")
	public static <T> T get(GenericResolver gr, String vid) {
		// Because of the unchecked cast, a wrong T fails only where the caller uses the result.
		return (T) gr.get(InventoryTypeService.getClassFromVid(vid), InventoryTypeService.getIdFromVid(vid));
	}

	/**
	 * Like get, but a missing item raises IllegalStateException naming the vid.
	 */
	public static <T> T getExisting(GenericResolver gr, String vid) {
		T item = get(gr, vid);
		if (item == null) {
			throw new IllegalStateException("inventory item not found: " + vid);
		}
		return item;
	}
}
