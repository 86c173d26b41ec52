package com.company.product.services.event.core.model;

import com.company.product.services.event.PlatformEventConstants;

import lombok.Data;
import lombok.experimental.Accessors;

import org.joda.time.DateTime;

/** The stored record of a raised event or alarm. */
@Data
@Accessors(chain = true)
public class Event {
	private Long id;
	/** The id given in the event's EventObject annotation. */
	private String name;
	private Class<?> eventClass;
	private DateTime added;
	private PlatformEventConstants.SEVERITY severity;
	private TYPE type;
	private String source;
	private String tenant;
	private Long jobId;
	private Long jobExecutionId;
	private String jobScheduleName;
	private Long triggeredByUserId;
	private String title;
	private String description;
	private boolean dismissed;

	public enum TYPE {
		EVENT,
		ALARM
	}
}
