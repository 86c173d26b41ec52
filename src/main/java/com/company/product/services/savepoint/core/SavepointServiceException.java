/*
 * Checked exception carrying only a message for savepoint lookup failures.
 */
package com.company.product.services.savepoint.core;

public class SavepointServiceException extends Exception {
    public SavepointServiceException(String message) {
        super(message);
    }
}
