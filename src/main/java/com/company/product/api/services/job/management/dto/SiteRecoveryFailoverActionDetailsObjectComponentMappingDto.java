/*
 * Component mapping for a failover object, adding nothing to ComponentMappingDto.
 */
package com.company.product.api.services.job.management.dto;

public class SiteRecoveryFailoverActionDetailsObjectComponentMappingDto extends ComponentMappingDto {
}
