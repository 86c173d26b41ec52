package com.company.product.services.support.bundle;

/**
 * Checked wrapper for failures while persisting support bundle changes.
 */
public class SupportBundleServiceException extends Exception {
    public SupportBundleServiceException(Throwable cause) {
        super(cause);
    }
}
