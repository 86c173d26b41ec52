/*
 * Checked exception for item recovery. When it wraps a cause, it reuses the cause's message as its
 * own.
 */
package com.company.product.api.services.recovery;

public class ItemRecoveryManagementException extends Exception {
    public ItemRecoveryManagementException(String message) {
        super(message);
    }

    public ItemRecoveryManagementException(Throwable cause) {
        super(cause.getMessage(), cause);
    }
}
