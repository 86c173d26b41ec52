/*
 * Checked exception of the support services, built from either a message or a wrapped cause.
 */
package com.company.product.services.support.core;

public class SupportServiceException extends Exception {
    public SupportServiceException(String message) {
        super(message);
    }

    public SupportServiceException(Throwable cause) {
        super(cause);
    }
}
