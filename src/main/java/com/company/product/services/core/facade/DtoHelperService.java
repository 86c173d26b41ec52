package com.company.product.services.core.facade;

/** Maps enums between the DTO and service layers by constant name. */
public class DtoHelperService {
	public static <E extends Enum<E>> E convertTo(Class<E> type, Object value) {
		if (value == null) {
			return null;
		}
		return Enum.valueOf(type, value instanceof Enum<?> e ? e.name() : value.toString());
	}
}
