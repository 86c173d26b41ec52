/*
 * Non-transient, info-only event for a created support bundle, carrying message keys for its title
 * and for a description filled with the bundle name and its size as readable bytes.
 */
package com.company.product.services.support.core.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.utils.RenderingUtils;

@EventObject(uuid = "7A41C2E0B95D4E6F8C3A2B1D0E9F0001", id = "support001", isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO})
public class SupportBundleCreatedEvent extends AbstractEvent {
    public SupportBundleCreatedEvent(String name, Long size) {
        setL7Title("notification.support001.title");
        // A null size is shown as 0 bytes rather than failing when unboxed.
        setL7Description("notification.support001.text", name, RenderingUtils.prettyBytes(size == null ? 0 : size));
    }
}
