/*
 * Work with no result that may throw a checked exception.
 */
package com.company.product.services.core.closure;

public interface ExecuteClosure {
	void execute() throws Exception;
}
