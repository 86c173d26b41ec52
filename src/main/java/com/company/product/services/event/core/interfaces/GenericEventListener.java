package com.company.product.services.event.core.interfaces;

import com.company.product.services.event.core.model.Event;

/** Receives a raised event with its source and, when it was stored, its stored record. */
@FunctionalInterface
public interface GenericEventListener<E extends BasicEvent> {
	void handle(Enum source, E event, Event databaseEvent);
}
