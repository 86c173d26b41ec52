/*
 * Defines a persistent, unique alarm raised with WARNING or ERROR severity whose localized title
 * is fixed and whose description embeds the host passed to the constructor.
 */
package com.company.product.services.util.expert.snmp.core.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.utils.RenderingUtils;

@EventObject(
        uuid = "5E2C8B04A7D14F3B92A6318C46FD0001",
        id = "snmpint001",
        isTransient = false,
        unique = true,
        supportsJobs = false,
        supportedSeverities = {
                PlatformEventConstants.SEVERITY.WARNING,
                PlatformEventConstants.SEVERITY.ERROR
        }
)
public class SnmpTrapDeliveryFailureAlarm extends AbstractEvent {

	// The host is passed through RenderingUtils.prettyEmpty before it fills the description, and
	// both texts are set as localization keys rather than final strings.
	public SnmpTrapDeliveryFailureAlarm(String host) {
		setL7Title("notification.snmpint001.title");
		setL7Description("notification.snmpint001.text", RenderingUtils.prettyEmpty(host));
	}

}
