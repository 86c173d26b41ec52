/*
 * Checked exception thrown by the disk mount operations; the cause constructor reuses the cause's
 * message as its own.
 */
package com.company.product.services.rts.rts.core;

public class RtsItemRecoveryServiceException extends Exception {
    public RtsItemRecoveryServiceException(String message) {
        super(message);
    }

    public RtsItemRecoveryServiceException(Throwable cause) {
        super(cause.getMessage(), cause);
    }
}
