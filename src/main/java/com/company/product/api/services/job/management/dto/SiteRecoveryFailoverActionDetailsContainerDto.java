/*
 * Container picked by source vid for a failover action.
 */
package com.company.product.api.services.job.management.dto;

import lombok.Data;

@Data
public class SiteRecoveryFailoverActionDetailsContainerDto {
	private String sourceVid;
}
