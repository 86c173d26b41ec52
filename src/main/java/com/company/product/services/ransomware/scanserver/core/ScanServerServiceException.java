/*
 * Checked exception for scan server failures, built from a message or by wrapping a cause.
 */
package com.company.product.services.ransomware.scanserver.core;

public class ScanServerServiceException extends Exception {
    public ScanServerServiceException(String message) {
        super(message);
    }

    public ScanServerServiceException(Throwable cause) {
        // Reuses the cause's message, so cause must not be null.
        super(cause.getMessage(), cause);
    }
}
