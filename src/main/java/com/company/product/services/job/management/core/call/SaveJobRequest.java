/*
 * Mutable request with chained setters carrying a job DTO, its hv type and whether the save came
 * from a user or the save slot.
 */
package com.company.product.services.job.management.core.call;

import com.company.product.api.services.job.management.dto.JobDto;
import com.company.product.constants.CommonConstants;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class SaveJobRequest {

	public enum SAVE_ORIGIN {
		USER, SAVE_SLOT
	}

	private JobDto dto;
	private CommonConstants.HvType hvType;
	private SAVE_ORIGIN origin;
}
