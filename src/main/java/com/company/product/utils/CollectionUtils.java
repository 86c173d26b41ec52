/*
 * Small helpers for building ordered sets and testing collections for content.
 */
package com.company.product.utils;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class CollectionUtils {
	@SafeVarargs
	public static <T> Set<T> set(T... items) {
		return new LinkedHashSet<>(List.of(items));
	}

	public static boolean isNotNullAndNotEmpty(Collection<?> collection) {
		return collection != null && !collection.isEmpty();
	}
}
