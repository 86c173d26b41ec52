/*
 * Checked exception carrying only a message, declared by the Office 365 lookup services.
 */
package com.company.product.hypervisors.office365.discovery.core.exception;

public class Office365DiscoveryServiceException extends Exception {
    public Office365DiscoveryServiceException(String message) {
        super(message);
    }
}
