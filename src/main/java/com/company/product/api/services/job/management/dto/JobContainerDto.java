/*
 * Mutable pair of source and target vids for a job container.
 */
package com.company.product.api.services.job.management.dto;

import lombok.Data;

@Data
public class JobContainerDto {
	private String sourceVid;
	private String targetVid;
}
