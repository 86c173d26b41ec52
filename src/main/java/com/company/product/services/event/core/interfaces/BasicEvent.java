package com.company.product.services.event.core.interfaces;

/** Anything that can be raised through an Alerter. */
public interface BasicEvent {
}
