package com.company.product.services.event.annotations;

import com.company.product.services.event.PlatformEventConstants;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Describes an event class. A transient event is only dispatched, never stored; of a unique one at
 * most one undismissed record exists.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface EventObject {
	String uuid();

	String id();

	boolean isTransient() default true;

	boolean unique() default false;

	boolean supportsJobs() default false;

	PlatformEventConstants.SEVERITY[] supportedSeverities() default {};
}
