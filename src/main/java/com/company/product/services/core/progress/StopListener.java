/*
 * Polled by long operations such as execCmd, which abort once isStopped returns true.
 */
package com.company.product.services.core.progress;

public interface StopListener {
	boolean isStopped();
}
