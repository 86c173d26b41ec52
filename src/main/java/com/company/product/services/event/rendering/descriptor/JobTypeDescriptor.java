package com.company.product.services.event.rendering.descriptor;

import com.company.product.constants.CommonConstants;

import lombok.AllArgsConstructor;
import lombok.Getter;

/** Names a job activity for events: the activity, the hypervisor type and, where given, the source item. */
@Getter
@AllArgsConstructor
public class JobTypeDescriptor {
	private final Enum<?> activity;
	private final CommonConstants.HvType hvType;
	private final String sourceVid;
	private final String text;

	@Override
	public String toString() {
		return text;
	}
}
