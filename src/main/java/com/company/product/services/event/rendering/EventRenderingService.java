/*
 * Builds JobTypeDescriptors whose text is the message under "event.activity." plus the activity's
 * constant name, formatted with the hypervisor type as its argument.
 */
package com.company.product.services.event.rendering;

import com.company.product.constants.CommonConstants;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.i18n.Lang;

import org.springframework.stereotype.Service;

@Service
public class EventRenderingService {
	public JobTypeDescriptor describe(Enum<?> activity, CommonConstants.HvType hvType) {
		// Leaves sourceVid null.
		return describe(activity, hvType, null);
	}

	public JobTypeDescriptor describe(Enum<?> activity, CommonConstants.HvType hvType, String sourceVid) {
		// Without a bundle text, Lang returns the key followed by the bracketed hvType.
		return new JobTypeDescriptor(activity, hvType, sourceVid, Lang.get("event.activity." + activity.name(), hvType));
	}
}
