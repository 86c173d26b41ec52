/*
 * Work that returns a value of the caller's chosen type and may throw.
 */
package com.company.product.services.core.closure;

public interface ExecuteAndReturnClosure {
	<T> T execute() throws Exception;
}
