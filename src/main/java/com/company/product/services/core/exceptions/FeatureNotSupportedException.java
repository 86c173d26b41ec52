/*
 * Unchecked, so callers need not declare it; carries only a message.
 */
package com.company.product.services.core.exceptions;

public class FeatureNotSupportedException extends RuntimeException {
	public FeatureNotSupportedException(String message) {
		super(message);
	}
}
