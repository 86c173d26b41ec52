/*
 * Result of saving a job. The final result is set through the constructor; jobId is set afterwards
 * by a chained setter that returns this.
 */
package com.company.product.api.services.job.management.dto;

import lombok.Data;
import lombok.RequiredArgsConstructor;
import lombok.experimental.Accessors;

@Data
@RequiredArgsConstructor
@Accessors(chain = true)
public class SaveJobResponseDto {

	public enum SAVE_JOB_RESULT {
		OK
	}

	private final SAVE_JOB_RESULT result;
	private Long jobId;
}
