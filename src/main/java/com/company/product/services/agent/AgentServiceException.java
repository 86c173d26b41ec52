/*
 * Agent failure that keeps a reason code beside the message and cause, so callers can branch on
 * it.
 */
package com.company.product.services.agent;

import lombok.Getter;

@Getter
public class AgentServiceException extends Exception {
	private final AgentServiceConstants.REASON reason;

	public AgentServiceException(AgentServiceConstants.REASON reason, String message, Throwable cause) {
		super(message, cause);
		this.reason = reason;
	}
}
