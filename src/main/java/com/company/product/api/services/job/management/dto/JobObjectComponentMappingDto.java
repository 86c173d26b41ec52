/*
 * Component mapping for a job object, adding nothing to ComponentMappingDto.
 */
package com.company.product.api.services.job.management.dto;

public class JobObjectComponentMappingDto extends ComponentMappingDto {
}
