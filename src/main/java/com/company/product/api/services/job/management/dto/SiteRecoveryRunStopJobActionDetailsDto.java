/*
 * Vids of the jobs a run-job or stop-job action applies to, starting as an empty list.
 */
package com.company.product.api.services.job.management.dto;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

@Data
public class SiteRecoveryRunStopJobActionDetailsDto {
	private List<String> jobVidList = new ArrayList<>();
}
