/*
 * Read-only pair with left and right getters.
 */
package com.company.product.dto;

public interface Pair<L, R> {
	L getLeft();

	R getRight();
}
