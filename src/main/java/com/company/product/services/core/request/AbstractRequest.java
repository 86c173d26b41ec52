package com.company.product.services.core.request;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/** How a service request is carried out and who started it. */
@Getter
@Setter
@Accessors(chain = true)
public class AbstractRequest {
	public enum INITIATOR {
		USER, SYSTEM
	}

	private boolean async;
	private boolean silent;
	private boolean skipOnLockFail;
	private INITIATOR initiator = INITIATOR.USER;
}
