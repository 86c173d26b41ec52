/*
 * Object picked by source vid for a start or stop VM action.
 */
package com.company.product.api.services.job.management.dto;

import lombok.Data;

@Data
public class SiteRecoveryStartStopVmActionDetailsObjectDto {
	private String sourceVid;
}
