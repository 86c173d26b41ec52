/*
 * Checked item-recovery failure; the cause constructor reads the cause's message, so cause must be
 * non-null.
 */
package com.company.product.services.flr.core;

public class ItemRecoveryServiceException extends Exception {
    public ItemRecoveryServiceException(String message) {
        super(message);
    }

    public ItemRecoveryServiceException(Throwable cause) {
        super(cause.getMessage(), cause);
    }
}
