/*
 * Holds criteria as an immutable list that GenericResolver.getList joins with "and" in the given
 * order.
 */
package com.company.product.services.core.dao;

import java.util.List;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Getter;

/** Criteria that all must hold. */
@Getter
@AllArgsConstructor(access = AccessLevel.PRIVATE)
public class Filter {
	private final List<FilterCriterion> criteria;

	/**
	 * A null element throws from List.of; no criteria at all gives no where clause.
	 */
	public static Filter create(FilterCriterion... criteria) {
		return new Filter(List.of(criteria));
	}
}
