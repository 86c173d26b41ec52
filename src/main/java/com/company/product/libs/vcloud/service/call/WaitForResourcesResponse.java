/*
 * Outcome of a wait for resources: one of three states, with no task attached.
 */
package com.company.product.libs.vcloud.service.call;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class WaitForResourcesResponse {
	public enum STATE {
		SUCCEEDED, TIMED_OUT, STOPPED
	}

	private final STATE state;
}
