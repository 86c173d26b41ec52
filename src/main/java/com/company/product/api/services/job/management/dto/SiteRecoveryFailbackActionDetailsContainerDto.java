/*
 * Container picked by source vid for a failback action.
 */
package com.company.product.api.services.job.management.dto;

import lombok.Data;

@Data
public class SiteRecoveryFailbackActionDetailsContainerDto {
	private String sourceVid;
}
