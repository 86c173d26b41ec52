package com.company.product.services.core.dao;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Getter;

/** Joins the named association of the queried entity under the same alias. */
@Getter
@AllArgsConstructor(access = AccessLevel.PRIVATE)
public class Restriction {
	private final String alias;

	public static Restriction withAlias(String alias) {
		return new Restriction(alias);
	}
}
