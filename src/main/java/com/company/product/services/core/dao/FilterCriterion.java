/*
 * One property comparison for getList; property name and operator go into the HQL text as written,
 * while the value is bound as a parameter.
 */
package com.company.product.services.core.dao;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor(access = AccessLevel.PRIVATE)
public class FilterCriterion {
	private final String property;
	private final TYPE type;
	private final Object value;

	/**
	 * Each constant carries the HQL operator text that getList inserts.
	 */
	public enum TYPE {
		EQ("="),
		GTE(">="),
		LTE("<=");

		@Getter
		private final String operator;

		TYPE(String operator) {
			this.operator = operator;
		}
	}

	public static FilterCriterion create(String property, TYPE type, Object value) {
		return new FilterCriterion(property, type, value);
	}
}
