/*
 * Mutable source-to-target mapping, with the availability zone and the security groups each held
 * in one string.
 */
package com.company.product.api.services.job.management.dto;

import lombok.Data;

@Data
public class ComponentMappingDto {
	private String sourceVid;
	private String targetVid;
	private String availabilityZoneVid;
	private String securityGroupVids;
}
