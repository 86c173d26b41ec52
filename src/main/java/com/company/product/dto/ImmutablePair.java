/*
 * Lombok value pair with final fields, getters that implement Pair, and equality over both values.
 */
package com.company.product.dto;

import lombok.Value;

@Value
public class ImmutablePair<L, R> implements Pair<L, R> {
	L left;
	R right;
}
