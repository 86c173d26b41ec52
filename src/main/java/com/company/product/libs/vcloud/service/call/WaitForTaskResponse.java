package com.company.product.libs.vcloud.service.call;

import com.company.product.libs.vcloud.model.Task;

import lombok.AllArgsConstructor;
import lombok.Getter;

/** The task as last read, and whether it finished, the wait timed out or the caller stopped it. */
@Getter
@AllArgsConstructor
public class WaitForTaskResponse {
	public enum STATE {
		SUCCEEDED, TIMED_OUT, STOPPED
	}

	private final STATE state;
	private final Task task;
}
