package com.company.product.services.settings.core.events;

import com.company.product.services.event.core.interfaces.BasicEvent;

import lombok.AllArgsConstructor;
import lombok.Getter;

/** Raised after a setting got a new value. */
@Getter
@AllArgsConstructor
public class SettingChangedEvent implements BasicEvent {
	private final String name;
	private final String oldValue;
	private final String newValue;
}
