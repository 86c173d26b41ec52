/*
 * Non-transient, error-only event for a failed support bundle creation; it carries message keys
 * for its title and description, the description filled with the text Utils.getDescription derives
 * from the throwable.
 */
package com.company.product.services.support.core.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.utils.Utils;

@EventObject(uuid = "7A41C2E0B95D4E6F8C3A2B1D0E9F0002", id = "support002", isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.ERROR})
public class SupportBundleCreateFailedEvent extends AbstractEvent {
    public SupportBundleCreateFailedEvent(Throwable t) {
        setL7Title("notification.support002.title");
        setL7Description("notification.support002.text", Utils.getDescription(t));
    }
}
