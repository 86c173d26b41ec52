/*
 * Maps the status strings vCloud Director reports for a task onto an enum that tells whether the
 * task has finished.
 */
package com.company.product.libs.vcloud.util;

import lombok.AllArgsConstructor;
import lombok.Getter;

public class VcloudDirectorConstants {
	@Getter
	@AllArgsConstructor
	public enum TASK_RESULT {
		QUEUED("queued"), RUNNING("running"), SUCCESS("success"), ERROR("error"), ABORTED("aborted");

		private final String key;

		/**
		 * Success, error and aborted count as finished; queued and running do not.
		 */
		public boolean isFinished() {
			return this != QUEUED && this != RUNNING;
		}

		public static TASK_RESULT of(String key) {
			for (TASK_RESULT result : values()) {
				if (result.key.equals(key)) {
					return result;
				}
			}
			// A status with no matching key, null included, throws rather than mapping to any
			// state.
			throw new IllegalArgumentException("unknown task status: " + key);
		}
	}
}
