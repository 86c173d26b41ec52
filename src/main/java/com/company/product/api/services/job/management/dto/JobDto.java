/*
 * API form of a job: name, types, options, and arrays of objects, containers and site-recovery
 * actions. The options field starts as an empty JobOptionsDto.
 */
package com.company.product.api.services.job.management.dto;

import lombok.Data;

@Data
public class JobDto {

	@Data
	public static class JobOptionsDto {
		private Integer jobPriority;
	}

	private Long id;
	private String name;
	private String type;
	private String hvType;
	private boolean editRunningJob;
	private JobOptionsDto options = new JobOptionsDto();
	private JobObjectDto[] objects;
	private JobContainerDto[] containers;
	private SiteRecoveryActionDto[] actions;
}
