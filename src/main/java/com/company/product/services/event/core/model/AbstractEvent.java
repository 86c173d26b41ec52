/*
 * Keys and arguments are stored unrendered; each pair is set together by setL7Title or
 * setL7Description, while Lombok also generates a separate setter for every field.
 */
package com.company.product.services.event.core.model;

import com.company.product.services.event.core.interfaces.BasicEvent;

import lombok.Getter;
import lombok.Setter;

/** An event with a localized title and description, optionally tied to a job run. */
@Getter
@Setter
public abstract class AbstractEvent implements BasicEvent {
	private String l7TitleKey;
	private Object[] l7TitleArgs;
	private String l7DescriptionKey;
	private Object[] l7DescriptionArgs;
	private Long jobId;
	private Long jobExecutionId;
	private String jobScheduleName;
	private Long triggeredByUserId;

	/**
	 * With no arguments given, args is an empty array, not null.
	 */
	public void setL7Title(String key, Object... args) {
		this.l7TitleKey = key;
		this.l7TitleArgs = args;
	}

	public void setL7Description(String key, Object... args) {
		this.l7DescriptionKey = key;
		this.l7DescriptionArgs = args;
	}
}
