/*
 * Base DTO holding the source vid, extended by JobObjectDto.
 */
package com.company.product.api.services.job.management.dto;

import lombok.Data;

@Data
public class SourceObjectDto {
	private String sourceVid;
}
