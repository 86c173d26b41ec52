package com.company.product.services.settings.core.events;

import com.company.product.services.event.core.interfaces.BasicEvent;

import lombok.AllArgsConstructor;
import lombok.Getter;

/** Raised after a secret setting changed; the values are not carried. */
@Getter
@AllArgsConstructor
public class SensitiveSettingChangedEvent implements BasicEvent {
	private final String name;
}
