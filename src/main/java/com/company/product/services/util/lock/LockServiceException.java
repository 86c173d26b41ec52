/*
 * Checked exception thrown when a resource's exclusive lock is already held.
 */
package com.company.product.services.util.lock;

public class LockServiceException extends Exception {
    public LockServiceException(String message) {
        super(message);
    }
}
