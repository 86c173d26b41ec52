/*
 * Job object: the source vid from SourceObjectDto plus the target, savepoint, credential and
 * placement vids chosen for it, and its component mappings.
 */
package com.company.product.api.services.job.management.dto;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

@Data
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class JobObjectDto extends SourceObjectDto {
	private String targetVid;
	private String targetName;
	private String savepointVid;
	private String credentialVid;
	private String reipCredentialVid;
	private String exchangeLogTruncationCredentialVid;
	private String sqlLogTruncationCredentialVid;
	private String targetLuVid;
	private String targetStorageVid;
	private String targetVpcVid;
	private String targetKeyPairVid;
	private List<JobObjectComponentMappingDto> mappings = new ArrayList<>();
}
