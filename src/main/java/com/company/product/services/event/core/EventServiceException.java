/*
 * Checked wrapper for a failure raised while handling events.
 */
package com.company.product.services.event.core;

public class EventServiceException extends Exception {
    public EventServiceException(Throwable cause) {
        super(cause);
    }
}
