/*
 * Work on one value, such as each entity in iterateAllWithUpdate.
 */
package com.company.product.services.core.closure;

public interface ExecuteParamClosure<T> {
	void execute(T param) throws Exception;
}
